/*
 * Loads, creates and updates inventory batches by launching a coroutine that marks the repository
 * as loading, calls the network client, then publishes the callback result back into the
 * repository. Each operation launches again inside the network callback, so repository emissions
 * always run on this handler's own scope, whatever thread the callback arrives on. The repository
 * is public so observers can read what is emitted, while the network client stays private.
 */
package com.seldaro.commerce.feature.inventory.batch.handler

import com.seldaro.commerce.feature.inventory.batch.network.InventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.repository.InventoryBatchRepository
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.RetrieveInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class InventoryBatchHandler {
    val repository: InventoryBatchRepository = KoinPlatform.getKoin().get()
    private val network: InventoryBatchNetwork = KoinPlatform.getKoin().get()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls still run;
     * uncaught exceptions go to the logging handler under TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    companion object {
        private const val TAG = "InventoryBatchHandler"

        // Resolves the handler from Koin instead of constructing it, so callers get whatever
        // instance the container is set up to provide.
        fun shared(): InventoryBatchHandler = KoinPlatform.getKoin().get()
    }

    /**
     * storeId defaults to an empty string and is sent in the request as is.
     */
    fun fetchBatches(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveInventoryBatchRequest(businessId = businessId, storeId = storeId)
            network.retrieve(request) { batches ->
                scope.launch {
                    repository.emitIsLoading(false)
                    // A null result counts as failure: it sets an error message but leaves
                    // previously emitted batches in place.
                    if (batches == null) {
                        repository.emitErrorMessage("Failed to load inventory batches")
                        SeldaroLogger.e(TAG, "fetchBatches: null result")
                    } else {
                        // Clears any earlier error before publishing the new list.
                        repository.emitErrorMessage(null)
                        repository.emitBatches(batches)
                        SeldaroLogger.d(TAG, "fetchBatches: success")
                    }
                }
            }
        }
    }

    fun createBatch(request: CreateInventoryBatchRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { batch ->
                scope.launch {
                    // The selected batch is emitted even when null, so a failed create clears the
                    // previous selection; this path sets no error message.
                    repository.emitSelectedBatch(batch)
                    repository.emitIsLoading(false)
                    if (batch == null) {
                        SeldaroLogger.e(TAG, "createBatch: null result")
                    } else {
                        SeldaroLogger.d(TAG, "createBatch: success")
                    }
                }
            }
        }
    }

    fun updateBatch(request: UpdateInventoryBatchRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { batch ->
                scope.launch {
                    // As in createBatch, a null result replaces the current selection.
                    repository.emitSelectedBatch(batch)
                    repository.emitIsLoading(false)
                    if (batch == null) {
                        SeldaroLogger.e(TAG, "updateBatch: null result")
                    } else {
                        SeldaroLogger.d(TAG, "updateBatch: success")
                    }
                }
            }
        }
    }
}
