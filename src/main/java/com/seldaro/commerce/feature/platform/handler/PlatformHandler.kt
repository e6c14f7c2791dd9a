/*
 * Loads platforms from the network and publishes them, along with a loading flag, into the
 * repository that Koin supplies. Each public call launches on a private scope, sets loading to
 * true, then hands a callback to the network. The callback launches again on the same scope to
 * write the result and clear loading. A null result still clears loading and is logged as an
 * error.
 */
package com.seldaro.commerce.feature.platform.handler

import com.seldaro.commerce.feature.platform.network.PlatformNetwork
import com.seldaro.commerce.feature.platform.repository.PlatformRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Orchestrates fetching platforms from the backend and publishing results to [PlatformRepository].
 */
public class PlatformHandler {

    public val repository: PlatformRepository =
        SeldaroKoin.koin.get<PlatformRepository>()
    private val network: PlatformNetwork =
        SeldaroKoin.koin.get<PlatformNetwork>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the handler logs
     * uncaught exceptions under TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /** Fetch all platforms. */
    public fun fetchAll() {
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve { resolve ->
                scope.launch {
                    // A null result publishes an empty list, replacing any earlier platforms; the
                    // list is published before loading turns false.
                    repository.emitPlatforms(resolve?.payload ?: emptyList())
                    repository.emitIsLoading(false)
                    if (resolve != null) {
                        SeldaroLogger.d(TAG, "fetchAll: success, ${resolve.payload.size} platforms")
                    } else {
                        SeldaroLogger.e(TAG, "fetchAll: null result")
                    }
                }
            }
        }
    }

    /** Fetch a single platform by [id]. */
    public fun findById(id: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.find(id) { resolve ->
                scope.launch {
                    // Here a null payload clears the selected platform, and the success check
                    // tests the payload, not only resolve.
                    repository.emitSelectedPlatform(resolve?.payload)
                    repository.emitIsLoading(false)
                    if (resolve?.payload != null) {
                        SeldaroLogger.d(TAG, "findById: success")
                    } else {
                        SeldaroLogger.e(TAG, "findById: null result")
                    }
                }
            }
        }
    }

    public companion object {
        private const val TAG = "PlatformHandler"
        public fun shared(): PlatformHandler = SeldaroKoin.koin.get<PlatformHandler>()
    }
}
