/*
 * Runs stock audit fetch, create and update calls against the network layer and publishes their
 * results into a repository that callers observe instead of receiving return values. Each public
 * method launches a coroutine, raises the loading flag and hands the network a callback. That
 * callback launches again into the same scope to push the result and lower the flag, so every call
 * is fire-and-forget.
 */
package com.seldaro.commerce.feature.inventory.audit.handler

import com.seldaro.commerce.feature.inventory.audit.network.StockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.repository.StockAuditRepository
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.RetrieveStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/** Stock audit use cases: network calls published through an observable repository. */
class StockAuditHandler internal constructor() {

    val repository: StockAuditRepository = KoinPlatform.getKoin().get()

    private val network: StockAuditNetwork = KoinPlatform.getKoin().get()

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later calls still
     * run, and uncaught exceptions go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG),
    )

    companion object {
        private const val TAG = "StockAuditHandler"

        // Returns whatever instance Koin provides, so whether callers share one handler depends on
        // how it is registered.
        fun shared(): StockAuditHandler = KoinPlatform.getKoin().get()
    }

    fun fetchAudits(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve(
                RetrieveStockAuditRequest(businessId = businessId, storeId = storeId),
            ) { list ->
                scope.launch {
                    // The callback is relaunched in scope so repository updates run on
                    // Dispatchers.Default under the same exception handler.
                    repository.emitIsLoading(false)
                    // A null list is the only failure signal here; on success any earlier error is
                    // cleared before the list is emitted, so a stale message does not linger.
                    if (list == null) {
                        repository.emitErrorMessage("Failed to load stock audits")
                        SeldaroLogger.e(TAG, "fetchAudits: null result")
                    } else {
                        repository.emitErrorMessage(null)
                        repository.emitAudits(list)
                        SeldaroLogger.d(TAG, "fetchAudits: success")
                    }
                }
            }
        }
    }

    fun createAudit(request: CreateStockAuditRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { audit ->
                scope.launch {
                    // The audit is emitted even when null, so a failed create clears the selected
                    // audit; unlike fetch, no error message is set.
                    repository.emitSelectedAudit(audit)
                    repository.emitIsLoading(false)
                    if (audit != null) {
                        SeldaroLogger.d(TAG, "createAudit: success")
                    } else {
                        SeldaroLogger.e(TAG, "createAudit: null result")
                    }
                }
            }
        }
    }

    fun updateAudit(request: UpdateStockAuditRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { audit ->
                scope.launch {
                    // Same as create: a null result clears the selected audit and sets no error
                    // message.
                    repository.emitSelectedAudit(audit)
                    repository.emitIsLoading(false)
                    if (audit != null) {
                        SeldaroLogger.d(TAG, "updateAudit: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateAudit: null result")
                    }
                }
            }
        }
    }
}
