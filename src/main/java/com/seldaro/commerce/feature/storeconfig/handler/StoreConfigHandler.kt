/*
 * Fetches delivery types, payment methods and payment gateways from the network and pushes each
 * result into a shared repository. Each fetch starts a coroutine that raises a mutex-guarded
 * counter and begins the network call. Its callback launches a second coroutine that emits the
 * items and lowers the counter. The repository's loading flag is set true on every start, and
 * false only when the counter returns to zero.
 */
package com.seldaro.commerce.feature.storeconfig.handler

import com.seldaro.commerce.feature.storeconfig.network.StoreConfigNetwork
import com.seldaro.commerce.feature.storeconfig.repository.StoreConfigRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StoreConfigHandler {

    internal val repository: StoreConfigRepository = SeldaroKoin.koin.get()
    private val network: StoreConfigNetwork = SeldaroKoin.koin.get()
    /**
     * SupervisorJob keeps one failed fetch coroutine from cancelling the others; uncaught errors
     * go to the logging exception handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    private val loadingMutex = Mutex()
    /**
     * Counts fetches started but not yet finished, and is only touched under loadingMutex.
     * Example: two fetches start (2), the first finishes (1, flag stays true), then the second
     * finishes (0, flag set false).
     */
    private var pendingFetches = 0

    private suspend fun startLoading() {
        loadingMutex.withLock {
            pendingFetches++
            repository.emitIsLoading(true)
        }
    }

    private suspend fun finishLoading() {
        loadingMutex.withLock {
            pendingFetches--
            if (pendingFetches == 0) repository.emitIsLoading(false)
        }
    }

    fun fetchDeliveryTypes() {
        scope.launch {
            startLoading()
            network.fetchDeliveryTypes { result ->
                scope.launch {
                    // A null result becomes an empty list, so the repository is still updated and
                    // the counter is still lowered.
                    val items = result?.payload ?: emptyList()
                    repository.emitDeliveryTypes(items)
                    // Called after the emit, so the loading flag cannot turn false before the
                    // items reach the repository.
                    finishLoading()
                    if (result != null) {
                        SeldaroLogger.d(TAG, "fetchDeliveryTypes: success, ${result.payload.size} items")
                    } else {
                        SeldaroLogger.e(TAG, "fetchDeliveryTypes: null result")
                    }
                }
            }
        }
    }

    fun fetchPaymentMethods() {
        scope.launch {
            startLoading()
            network.fetchPaymentMethods { result ->
                scope.launch {
                    val items = result?.payload ?: emptyList()
                    repository.emitPaymentMethods(items)
                    finishLoading()
                    if (result != null) {
                        SeldaroLogger.d(TAG, "fetchPaymentMethods: success, ${result.payload.size} items")
                    } else {
                        SeldaroLogger.e(TAG, "fetchPaymentMethods: null result")
                    }
                }
            }
        }
    }

    fun fetchPaymentGateways() {
        scope.launch {
            startLoading()
            network.fetchPaymentGateways { result ->
                scope.launch {
                    val items = result?.payload ?: emptyList()
                    repository.emitPaymentGateways(items)
                    finishLoading()
                    if (result != null) {
                        SeldaroLogger.d(TAG, "fetchPaymentGateways: success, ${result.payload.size} items")
                    } else {
                        SeldaroLogger.e(TAG, "fetchPaymentGateways: null result")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "StoreConfigHandler"

        /**
         * Resolves the handler from the Koin container instead of constructing it.
         */
        fun shared(): StoreConfigHandler = SeldaroKoin.koin.get()
    }
}
