/*
 * Runs special-hours fetch, create, update and delete calls on a background coroutine scope and
 * writes their outcomes into the repository. Each public method sets loading to true, then calls a
 * callback-style network method. Inside the callback it launches a new coroutine that stores the
 * result (a list, an entry or a removal) and sets loading back to false. A null result counts as
 * failure and is logged.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.commerce.feature.storehours.network.SpecialHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.SpecialHoursRepository
import com.seldaro.commerce.feature.storehours.network.CreateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handler for special hours operations.
 *
 * Orchestrates api calls via [SpecialHoursNetwork] and updates
 * [SpecialHoursRepository] state flows.
 */
class SpecialHoursHandler {
    /**
     * Resolved from the global Koin container at construction, so Koin must be started before this
     * class is created; callers observe this repository's flows.
     */
    val repository: SpecialHoursRepository = org.koin.mp.KoinPlatform.getKoin().get<SpecialHoursRepository>()
    private val network: SpecialHoursNetwork = org.koin.mp.KoinPlatform.getKoin().get<SpecialHoursNetwork>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and uncaught exceptions go
     * to the logging handler instead of being rethrown.
     */
    private val scope: CoroutineScope = kotlinx.coroutines.CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            com.seldaro.core.handler.SeldaroScope.loggingExceptionHandler(TAG),
    )

    companion object {
        // Returns the instance registered in Koin rather than constructing a new one.
        fun shared(): SpecialHoursHandler = org.koin.mp.KoinPlatform.getKoin().get<SpecialHoursHandler>()

        private const val TAG = "SpecialHoursHandler"
    }

    /**
     * Fetch special hours from the network and update the repository.
     *
     * @param businessId The business ID.
     * @param storeId Optional store ID (defaults to an empty string).
     */
    fun fetchSpecialHours(
        businessId: String,
        storeId: String = "",
    ) {
        // The loading flag is a single boolean shared by all four operations, so when calls
        // overlap, the first one to finish sets it false while others are still running.
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve(
                businessId,
                storeId,
            ) { result ->
                scope.launch {
                    // A null result becomes an empty list, so a failed fetch clears hours shown
                    // earlier instead of keeping them.
                    repository.emitSpecialHours(result ?: emptyList())
                    repository.emitIsLoading(false)
                    if (result != null) {
                        SeldaroLogger.d(TAG, "fetchSpecialHours: success (${result.size} items)")
                    } else {
                        SeldaroLogger.e(TAG, "fetchSpecialHours: null result")
                    }
                }
            }
        }
    }

    /**
     * Create a new special hour entry.
     *
     * @param request The creation payload.
     */
    fun createSpecialHours(request: CreateSpecialHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    if (result != null) {
                        // Stores the entry returned by the server, not the request payload.
                        repository.addOrUpdate(result)
                        SeldaroLogger.d(TAG, "createSpecialHours: success")
                    } else {
                        SeldaroLogger.e(TAG, "createSpecialHours: null result")
                    }
                    // Loading is cleared in both branches, after the repository write, so
                    // observers see the new data before loading ends.
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /**
     * Update an existing special hour entry.
     *
     * @param request The update payload.
     */
    fun updateSpecialHours(request: UpdateSpecialHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    if (result != null) {
                        // Same flow as create: the server's returned entry replaces or adds the
                        // stored one.
                        repository.addOrUpdate(result)
                        SeldaroLogger.d(TAG, "updateSpecialHours: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateSpecialHours: null result")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /**
     * Delete a special hour entry.
     *
     * @param id The special hours ID.
     * @param businessId The business ID.
     */
    fun deleteSpecialHours(
        id: String,
        businessId: String,
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            network.delete(id, businessId) { result ->
                scope.launch {
                    if (result != null) {
                        // Removes by the id the caller passed; the result is only checked for
                        // null, and its contents are not used.
                        repository.remove(id)
                        SeldaroLogger.d(TAG, "deleteSpecialHours: success")
                    } else {
                        SeldaroLogger.e(TAG, "deleteSpecialHours: null result")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }
}
