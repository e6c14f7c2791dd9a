/*
 * Drives create, read, update and delete of store holidays by pairing a network client that does
 * the I/O with a repository that holds the observable state. Each public call first launches a
 * coroutine that raises the repository's loading flag and starts the network request. The
 * request's callback then launches a second coroutine that writes the result into the repository
 * and lowers the flag, whether the result arrived or came back null. A null result is logged as an
 * error.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.commerce.feature.storehours.network.StoreHolidayNetwork
import com.seldaro.commerce.feature.storehours.repository.StoreHolidayRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * KMP BLoC handler for [StoreHoliday] records.
 *
 * Internally owns a [StoreHolidayRepository] (holds state) and a
 * [StoreHolidayNetwork] (performs I/O). All network callbacks are handled in
 * coroutines launched on [scope].
 */
class StoreHolidayHandler {

    /**
     * Public so callers can observe holiday and loading state; the handler is the only code shown
     * writing to it.
     */
    val repository = SeldaroKoin.get<StoreHolidayRepository>()
    private val network    = SeldaroKoin.get<StoreHolidayNetwork>()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later calls
     * still run, and the handler logs any uncaught exception under TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    // ── Public ────────────────────────────────────────────────────────────────

    /**
     * Fetches holidays for a business, optionally scoped to a specific store.
     * Pass an empty [storeId] (default) to return business-wide holidays only.
     */
    fun fetchHolidays(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            // The callback does not touch the repository directly; it relaunches on scope so the
            // result is handled in the handler's own coroutine context.
            network.retrieve(businessId, storeId) { list ->
                scope.launch {
                    // A null result becomes an empty list, so a failed fetch clears any holidays
                    // already shown rather than leaving stale ones.
                    repository.emitHolidays(list ?: emptyList())
                    repository.emitIsLoading(false)
                    if (list != null) SeldaroLogger.d(TAG, "fetchHolidays: success (${list.size} items)")
                    else              SeldaroLogger.e(TAG, "fetchHolidays: null result")
                }
            }
        }
    }

    fun createHoliday(request: CreateStoreHolidayRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { holiday ->
                scope.launch {
                    if (holiday != null) {
                        repository.addOrUpdate(holiday)
                        SeldaroLogger.d(TAG, "createHoliday: success")
                    } else {
                        SeldaroLogger.e(TAG, "createHoliday: null result")
                    }
                    // The flag is lowered after both branches, so a failed create never leaves the
                    // loading state stuck on true.
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateHoliday(request: UpdateStoreHolidayRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { holiday ->
                scope.launch {
                    if (holiday != null) {
                        repository.addOrUpdate(holiday)
                        SeldaroLogger.d(TAG, "updateHoliday: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateHoliday: null result")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun deleteHoliday(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.delete(id, businessId) { holiday ->
                scope.launch {
                    if (holiday != null) {
                        // A non-null callback value counts as success, and the entry is removed by
                        // the id passed in, not by the returned record.
                        repository.remove(id)
                        SeldaroLogger.d(TAG, "deleteHoliday: success")
                    } else {
                        SeldaroLogger.e(TAG, "deleteHoliday: null result")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    // ── Shared fallback ───────────────────────────────────────────────────────

    companion object {
        private const val TAG = "StoreHolidayHandler"
        /**
         * Resolves the handler from Koin, for callers that cannot have it injected.
         */
        fun shared(): StoreHolidayHandler = SeldaroKoin.get()
    }
}
