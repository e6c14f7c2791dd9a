/*
 * Checks that a server tax calculation which fails falls back to a local one. The test traces the
 * numbers through to the CGST/SGST split. It also checks that clearing the config repository right
 * after setting it leaves no config, even after pending work has had time to run.
 */
package com.seldaro.commerce.feature.tax

import com.seldaro.commerce.feature.pricing.CommerceLoopback
import com.seldaro.commerce.feature.pricing.awaitValue
import com.seldaro.commerce.feature.tax.handler.TaxCalculationHandler
import com.seldaro.commerce.feature.tax.network.TaxCalculationNetwork
import com.seldaro.commerce.feature.tax.repository.TaxConfigRepository
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxConfig
import com.seldaro.core.feature.tax.model.TaxableItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.dsl.module

class TaxFallbackTest {
    @Test
    fun serverFailureFallsBackToTheLocalCalculation() {
        // The loopback asserts that the request hits the tax calculation path, then rejects it
        // with 400.
        CommerceLoopback(module { single { TaxCalculationNetwork() } }) { path ->
            assertEquals("/api/tax/calculate/", path)
            400 to "bad request"
        }.use {
            val handler = TaxCalculationHandler()
            val request = TaxCalculationRequest(
                storeId = "KA",
                items = listOf(TaxableItem(quantity = 2, unitPrice = Money(5_000), taxRate = 18.0)),
            )
            handler.calculateServer(request)
            // calculateServer returns before the result is ready, so the test waits for a non-null
            // result on the flow.
            val result = handler.result.awaitValue { it != null }!!
            // Intra-state GST on 100.00: CGST 9% + SGST 9%.
            assertEquals(Money(1_800), result.totalTax)
            assertEquals(listOf("CGST", "SGST"), result.taxBreakdown.map { it.name })
        }
    }

    @Test
    fun clearRightAfterSetConfigLeavesNoConfig() {
        val repository = TaxConfigRepository()
        repository.setConfig(TaxConfig(businessId = "b1"))
        repository.clear()
        // The 200 ms pause gives any asynchronous write from setConfig time to land. The null
        // check then shows the earlier set does not overwrite the clear.
        Thread.sleep(200)
        assertNull(repository.config.value)
    }
}
