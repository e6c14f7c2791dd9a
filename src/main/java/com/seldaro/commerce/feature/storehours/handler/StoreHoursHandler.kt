/*
 * Runs store-hours retrieve, create and update requests in the background and publishes their
 * outcomes through the repository. Each call sets the loading flag, hands a request to the network
 * layer, and in its callback launches again on the same scope to publish the result and clear the
 * flag. Callers read state from the public repository, not from return values.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.commerce.feature.storehours.network.StoreHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.StoreHoursRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StoreHoursHandler {

    /**
     * Public so callers can observe the loading flag and config that these methods emit.
     */
    val repository: StoreHoursRepository = SeldaroKoin.get()

    private val network: StoreHoursNetwork = SeldaroKoin.get()
    /**
     * SupervisorJob keeps one failed request from cancelling the scope's other coroutines, and the
     * handler logs any exception left uncaught.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StoreHoursHandler")
    )

    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve(RetrieveStoreHoursRequest(businessId, storeId)) { result ->
                scope.launch {
                    // A null result is emitted as well, so config observers also see a failed
                    // fetch.
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "fetchConfig: success")
                    else SeldaroLogger.e(TAG, "fetchConfig: null result")
                }
            }
        }
    }

    fun createConfig(request: CreateStoreHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "createConfig: success")
                    else SeldaroLogger.e(TAG, "createConfig: null result")
                }
            }
        }
    }

    fun updateConfig(request: UpdateStoreHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    // Unlike fetch and create, a null result leaves the last emitted config in
                    // place and only clears the loading flag.
                    if (result != null) repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "updateConfig: success")
                    else SeldaroLogger.e(TAG, "updateConfig: null result")
                }
            }
        }
    }

    companion object {
        private const val TAG = "StoreHoursHandler"

        /**
         * Resolves the handler through SeldaroKoin instead of constructing one.
         */
        fun shared(): StoreHoursHandler = SeldaroKoin.get()
    }
}
