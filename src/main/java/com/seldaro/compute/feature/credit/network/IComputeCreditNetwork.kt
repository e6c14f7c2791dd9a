/*
 * Declares suspending calls that fetch credit ledger entries and balances, each handing its result
 * to a callback instead of returning it.
 */
package com.seldaro.compute.feature.credit.network

import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.ListCreditLedgerResponse
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceResponse

interface IComputeCreditNetwork {
    /**
     * The callback's argument is nullable, so callers must handle a missing ledger response.
     */
    suspend fun listLedger(
        request: ListCreditLedgerRequest,
        onResult: (ListCreditLedgerResponse?) -> Unit
    )

    /**
     * The same pattern applies to balances: expect null in onResult.
     */
    suspend fun retrieveBalance(
        request: RetrieveCreditBalanceRequest,
        onResult: (RetrieveCreditBalanceResponse?) -> Unit
    )
}
