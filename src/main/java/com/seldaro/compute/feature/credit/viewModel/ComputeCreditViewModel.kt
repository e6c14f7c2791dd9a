/*
 * Exposes the compute-credit balance, ledger, loading flag and error message to the UI, and
 * fetches the balance and ledger through ComputeCreditNetwork. The four flows are getters onto the
 * repository, so this view model keeps no state of its own. Each fetch sets loading, clears the
 * error and starts the network call. When the response arrives, it stops loading and either stores
 * the payload or records an error, then reports the outcome through callBack.
 */
package com.seldaro.compute.feature.credit.viewModel

import com.seldaro.compute.feature.credit.model.ComputeCreditBalance
import com.seldaro.compute.feature.credit.model.ComputeCreditLedgerEntry
import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.network.ComputeCreditNetwork
import com.seldaro.compute.feature.credit.repository.ComputeCreditRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

class ComputeCreditViewModel : AppViewModel() {

    companion object {
        private const val TAG = "ComputeCreditViewModel"
    }

    /**
     * Resolved from SeldaroKoin when the view model is constructed, so the fetch methods and flow
     * getters all go through this one repository.
     */
    val repository: ComputeCreditRepository = SeldaroKoin.get()

    val balance: StateFlow<ComputeCreditBalance?>
        get() = repository.balance
    val ledger: StateFlow<List<ComputeCreditLedgerEntry>?>
        get() = repository.ledger
    val creditIsLoading: StateFlow<Boolean?>
        get() = repository.isLoading
    val error: StateFlow<String?>
        get() = repository.error

    fun retrieveBalance(request: RetrieveCreditBalanceRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            // Loading and error are reset inside the coroutine before the network call starts, so
            // a previous error is cleared for every new attempt.
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeCreditNetwork.shared().retrieveBalance(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // A null response and a response with a null payload both take the failure branch.
                val payload = response?.payload
                if (payload != null) {
                    // callBack(true) runs after the emit, so a caller reading balance inside the
                    // callback sees the new value.
                    scope.launch {
                        repository.emitBalance(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "retrieveBalance: null response")
                    // The message falls back to a fixed text when either the response or its
                    // message is null. callBack(false) is not sequenced after this launch, so the
                    // error flow may not yet hold the message when the callback runs.
                    scope.launch { repository.emitError(response?.message ?: "Failed to retrieve balance") }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Follows the same loading, error and callback sequence as retrieveBalance, but stores a
     * ledger list instead of a balance.
     */
    fun listLedger(request: ListCreditLedgerRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeCreditNetwork.shared().listLedger(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                val payload = response?.payload
                if (payload != null) {
                    // As in retrieveBalance, callBack(true) runs after the ledger emit.
                    scope.launch {
                        repository.emitLedger(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listLedger: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to list ledger") }
                    callBack(false)
                }
            }
        }
    }
}
