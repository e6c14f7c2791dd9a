/*
 * Fetching, creating and updating a shipping config are run here as fire-and-forget calls on a
 * private background scope. Each call sets the repository's loading flag, hands its request to the
 * network layer with a callback, and, when the callback fires, pushes the result into the
 * repository and clears the flag. Callers get no return value and read outcomes only from the
 * repository's flows. The repository, network and handler all come from Koin, so Koin must be
 * started before construction or shared().
 */
package com.seldaro.commerce.feature.shipping.handler

import com.seldaro.commerce.feature.shipping.network.ShippingConfigNetwork
import com.seldaro.commerce.feature.shipping.repository.ShippingConfigRepository
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Public facade over [ShippingConfigRepository]. One-shot API calls are
 * fire-and-forget — they emit to the repository's flows, apps observe.
 */
class ShippingConfigHandler {
    /**
     * Kept public so callers can observe the flows that the calls below emit into.
     */
    val repository: ShippingConfigRepository = KoinPlatform.getKoin().get<ShippingConfigRepository>()
    private val network: ShippingConfigNetwork = KoinPlatform.getKoin().get<ShippingConfigNetwork>()
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later calls still run;
     * their exceptions go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /** Fetch + cache a config by business/store id. */
    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveShippingConfigRequest(businessId, storeId)
            // The callback may run outside this coroutine, so it launches again on the same scope
            // before emitting.
            network.retrieve(request) { result ->
                scope.launch {
                    // A null result is emitted as well, and the loading flag is cleared in both
                    // cases.
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "fetchConfig: success")
                    else SeldaroLogger.e(TAG, "fetchConfig: null result")
                }
            }
        }
    }

    /** Create a shipping config. */
    fun createConfig(request: CreateShippingConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            // This follows the same loading, callback and relaunch order as fetchConfig.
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

    /** Update a shipping config. */
    fun updateConfig(request: UpdateShippingConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            // The update path matches create, with only the network call and log text changed.
            network.update(request) { result ->
                scope.launch {
                    repository.emitConfig(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "updateConfig: success")
                    else SeldaroLogger.e(TAG, "updateConfig: null result")
                }
            }
        }
    }

    companion object {
        private const val TAG = "ShippingConfigHandler"
        fun shared(): ShippingConfigHandler {
            // Whether callers share one instance depends on how Koin binds this type.
            return KoinPlatform.getKoin().get<ShippingConfigHandler>()
        }
    }
}
