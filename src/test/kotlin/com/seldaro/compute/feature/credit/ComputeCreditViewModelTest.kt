/*
 * Checks ComputeCreditViewModel: retrieveBalance stores the payload object in balance, listLedger
 * stores the payload array in ledger, and each reports true through its callback.
 */
package com.seldaro.compute.feature.credit

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.viewModel.ComputeCreditViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputeCreditViewModelTest {

    @Test
    fun balanceAndLedgerAreLoaded() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/credits/balance" -> """{"status":"SUCCESS","payload":{"balance":120,"paidBalance":100}}"""
            "POST /api/compute/credits/ledger" -> """{"status":"SUCCESS","payload":[{"entryId":"e1","entryType":"TOPUP","amount":100}]}"""
            else -> null
        }
    }.use {
        val vm: ComputeCreditViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.retrieveBalance(RetrieveCreditBalanceRequest(), it) })
        // The reply has balance 120 and paidBalance 100; the assertion reads the 120, parsed as a
        // Long.
        assertEquals(120L, vm.balance.awaitValue { it != null }?.balance)
        assertTrue(awaitCallback { vm.listLedger(ListCreditLedgerRequest(), it) })
        // ledger can be null as well as empty, so the wait checks for both before reading the
        // first entry.
        assertEquals("TOPUP", vm.ledger.awaitValue { !it.isNullOrEmpty() }!![0].entryType)
    }
}
