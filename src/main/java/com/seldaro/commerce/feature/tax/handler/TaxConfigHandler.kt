/*
 * Loads, creates and updates a tax config through the network layer and publishes each result
 * through the repository. Each public method launches on a background scope, marks loading as true
 * and sends its request. When the network callback fires, it launches again on the same scope,
 * emits the returned config and clears loading. The repository and network are resolved from
 * SeldaroKoin, as is the handler returned by shared().
 */
package com.seldaro.commerce.feature.tax.handler

import com.seldaro.commerce.feature.tax.network.TaxConfigNetwork
import com.seldaro.commerce.feature.tax.repository.TaxConfigRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TaxConfigHandler {

    companion object {
        private const val TAG = "TaxConfigHandler"

        fun shared(): TaxConfigHandler = SeldaroKoin.get()
    }

    val repository: TaxConfigRepository = SeldaroKoin.get()
    private val network: TaxConfigNetwork = SeldaroKoin.get()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls still run,
     * and uncaught exceptions go to the handler built with TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * The default empty storeId is passed into the request unchanged.
     */
    fun fetchConfig(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)

            val request = RetrieveTaxConfigRequest(
                businessId = businessId,
                storeId = storeId
            )
            // The callback launches a fresh coroutine so the repository emits run on this scope
            // rather than on whatever thread the network calls back on.
            network.retrieve(request) { config ->
                scope.launch {
                    // A null config is still emitted rather than skipped; null only changes the
                    // log level.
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
    
    /**
     * Create tax config
     */
    fun createConfig(request: CreateTaxConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            
            // The flow is the same as in fetchConfig, with a create request.
            network.create(request) { config ->
                scope.launch {
                    repository.emitConfig(config)
                    // Loading resets only inside the callback, so if the network never calls back,
                    // loading stays true.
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
    
    /**
     * Update tax config
     */
    fun updateConfig(request: UpdateTaxConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            
            // The flow is the same as in fetchConfig, with an update request.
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
