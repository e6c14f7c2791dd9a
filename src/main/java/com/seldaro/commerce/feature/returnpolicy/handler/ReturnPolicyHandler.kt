/*
 * Starts return-policy network calls and pushes their results into a shared
 * ReturnPolicyRepository. Each public method launches on a private background scope, sets the
 * repository's loading flag, and issues a callback-based request. In the callback it launches
 * again to emit the returned config, clear the loading flag and log the outcome.
 */
package com.seldaro.commerce.feature.returnpolicy.handler

import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.repository.ReturnPolicyRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.RetrieveReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handler that triggers network calls and relays responses to [ReturnPolicyRepository].
 */
class ReturnPolicyHandler {

    companion object {
        private const val TAG = "ReturnPolicyHandler"

        /**
         * Resolves the instance from the SeldaroKoin container instead of constructing one here.
         */
        fun shared(): ReturnPolicyHandler = SeldaroKoin.get()
    }

    /**
     * Public so observers can read the emitted config and loading state from the same repository
     * the handler writes to.
     */
    val repository: ReturnPolicyRepository = SeldaroKoin.get()
    private val network: ReturnPolicyNetwork = SeldaroKoin.get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls, and
     * uncaught exceptions go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ReturnPolicyHandler")
    )

    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            // The callback launches back into the scope so the repository emits run as coroutines,
            // whatever thread the network layer calls it on.
            network.retrieve(RetrieveReturnPolicyRequest(businessId = businessId, storeId = storeId)) { config ->
                scope.launch {
                    // A null config is still emitted and loading is cleared; failure shows only as
                    // an error log.
                    repository.emitConfig(config)
                    repository.emitIsLoading(false)
                    if (config != null) {
                        SeldaroLogger.d(TAG, "fetchConfig: success")
                    } else {
                        SeldaroLogger.e(TAG, "fetchConfig: null result")
                    }
                }
            }
        }
    }

    fun createConfig(request: CreateReturnPolicyRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            // Same emit, clear and log sequence as fetchConfig, but for creation.
            network.create(request) { config ->
                scope.launch {
                    repository.emitConfig(config)
                    repository.emitIsLoading(false)
                    if (config != null) {
                        SeldaroLogger.d(TAG, "createConfig: success")
                    } else {
                        SeldaroLogger.e(TAG, "createConfig: null result")
                    }
                }
            }
        }
    }

    fun updateConfig(request: UpdateReturnPolicyRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            // Same sequence again, driven by the update request.
            network.update(request) { config ->
                scope.launch {
                    repository.emitConfig(config)
                    repository.emitIsLoading(false)
                    if (config != null) {
                        SeldaroLogger.d(TAG, "updateConfig: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateConfig: null result")
                    }
                }
            }
        }
    }
}
