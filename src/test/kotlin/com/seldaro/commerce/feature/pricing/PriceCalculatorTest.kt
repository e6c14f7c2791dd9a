/*
 * Exercises pricing network code against the loopback server. The first test sends a price
 * calculation and checks that the server's numbers reach the handler's result flow. It then
 * switches the server to a 400 reply and checks that the result is cleared and loading ends. The
 * second test creates a price tier with a callback that throws, and checks the callback ran once
 * with the parsed tier and not again with null.
 */
package com.seldaro.commerce.feature.pricing

import com.seldaro.commerce.feature.pricing.calculator.handler.PriceCalculatorHandler
import com.seldaro.commerce.feature.pricing.calculator.network.PriceCalculatorNetwork
import com.seldaro.commerce.feature.pricing.tier.network.PriceTierNetwork
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.dsl.module

class PriceCalculatorTest {
    @Test
    fun serverPriceReachesTheResultAndAFailureClearsIt() {
        // The reply lambda reads this on each request, so changing it later changes the answer to
        // the next call.
        var status = 200
        CommerceLoopback(module { single { PriceCalculatorNetwork() } }) { path ->
            assertEquals("/api/pricing/calculate/", path)
            status to if (status == 200) """{"basePrice":10000,"totalDiscount":1500,"finalPrice":8500}""" else "{}"
        }.use {
            val handler = PriceCalculatorHandler()
            handler.calculatePrice(PriceCalculationRequest(productId = "p1", quantity = 2))
            // The result arrives asynchronously, so the test waits for a non-null value instead of
            // reading it right after the call.
            val priced = handler.result.awaitValue { it != null }!!
            // The JSON integers map straight into Money, 8500 to Money(8_500).
            assertEquals(Money(8_500), priced.finalPrice)
            assertEquals(Money(1_500), priced.totalDiscount)

            status = 400
            handler.calculatePrice(PriceCalculationRequest(productId = "p1"))
            // After the 400 reply the result goes back to null and isLoading to false.
            assertNull(handler.result.awaitValue { it == null })
            assertEquals(false, handler.isLoading.awaitValue { !it })
        }
    }

    @Test
    fun aThrowingCallbackGetsTheCreatedTierOnlyOnce() {
        CommerceLoopback { 200 to """{"productId":"p1"}""" }.use {
            val results = LinkedBlockingQueue<Any>()
            PriceTierNetwork().create(CreatePriceTierRequest(productId = "p1")) {
                // A null argument is stored as a marker string, so a second call with null would
                // still show up in the queue.
                results.put(it ?: "second call with null")
                throw IllegalStateException("caller failed")
            }
            assertEquals("p1", (results.poll(10, TimeUnit.SECONDS) as PriceTier).productId)
            // Nothing more arrives within half a second, so the thrown exception did not lead to
            // another callback.
            assertNull(results.poll(500, TimeUnit.MILLISECONDS))
        }
    }
}
