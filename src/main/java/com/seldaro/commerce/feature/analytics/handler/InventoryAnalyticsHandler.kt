/*
 * Runs inventory analytics requests on a background coroutine scope and pushes each report, plus
 * shared loading and error state, into the repository. Every fetch method follows the same path:
 * beginFetch, build an InventoryAnalyticsRequest, call the network with a callback, then in a new
 * coroutine emit the report, call endFetch, and emit an error message if the report is null.
 * beginFetch and endFetch share a counter guarded by fetchLock, so loading stays true while any
 * fetch is outstanding. Each beginFetch must be matched by exactly one endFetch, which here relies
 * on the network invoking each callback once.
 */
package com.seldaro.commerce.feature.analytics.handler

import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsRequest
import com.seldaro.commerce.feature.analytics.repository.InventoryAnalyticsRepository
import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Orchestrates inventory analytics loading.
 * All reports: stock valuation, turnover, category performance, profit margin.
 * Results, loading state and error messages are emitted to the repository.
 */
class InventoryAnalyticsHandler {

    companion object {
        private const val TAG = "InventoryAnalyticsHandler"

        /**
         * Returns whatever Koin resolves for this type; the pending-fetch count is per instance,
         * so it is only shared by callers that receive the same instance.
         */
        fun shared(): InventoryAnalyticsHandler = KoinPlatform.getKoin().get()
    }

    val repository: InventoryAnalyticsRepository = KoinPlatform.getKoin().get()
    private val network: InventoryAnalyticsNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed fetch coroutine from cancelling the others or the scope, and
     * the handler logs any uncaught exception.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    private val fetchLock = Mutex()
    /**
     * Counts fetches begun but not yet ended; it is only read or changed while fetchLock is held.
     */
    private var pendingFetches = 0

    private suspend fun beginFetch() {
        fetchLock.withLock {
            repository.emitIsLoading(true)
            // Post-increment tests the old value: with two fetches starting, the first sees 0,
            // clears the error and leaves the count at 1; the second sees 1, so an error is kept
            // and the count becomes 2.
            if (pendingFetches++ == 0) repository.emitErrorMessage(null)
        }
    }

    private suspend fun endFetch() {
        fetchLock.withLock {
            // Pre-decrement tests the new value: going from 2 to 1 keeps loading true, and only
            // going from 1 to 0 emits false.
            if (--pendingFetches == 0) repository.emitIsLoading(false)
        }
    }

    fun fetchValuation(businessId: String, storeId: String = "") {
        scope.launch {
            // Clears any earlier error before the request when no other fetch is in flight, so a
            // stale message does not sit beside the new loading state.
            beginFetch()
            val request = InventoryAnalyticsRequest(businessId = businessId, storeId = storeId)
            // The callback is not a suspend function, so it launches back into the scope to call
            // the suspending endFetch.
            network.getValuation(request) { report: StockValuationReport? ->
                scope.launch {
                    // A null report is emitted as well, so a failure replaces any earlier
                    // valuation with null.
                    repository.emitValuation(report)
                    endFetch()
                    if (report != null) {
                        SeldaroLogger.d(TAG, "fetchValuation: success")
                    } else {
                        // This is emitted after endFetch and outside the lock, so loading may
                        // already be false when it appears, and a fetch that begins next will
                        // clear it.
                        repository.emitErrorMessage("Failed to load stock valuation")
                        SeldaroLogger.e(TAG, "fetchValuation: null result")
                    }
                }
            }
        }
    }

    fun fetchTurnover(
        businessId: String,
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
        categoryId: String? = null
    ) {
        scope.launch {
            beginFetch()
            // Date range and category are passed through unchanged; a null leaves the request
            // field null.
            val request = InventoryAnalyticsRequest(
                businessId = businessId,
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                categoryId = categoryId
            )
            network.getTurnover(request) { report: TurnoverReport? ->
                scope.launch {
                    repository.emitTurnover(report)
                    endFetch()
                    if (report != null) {
                        SeldaroLogger.d(TAG, "fetchTurnover: success")
                    } else {
                        repository.emitErrorMessage("Failed to load turnover report")
                        SeldaroLogger.e(TAG, "fetchTurnover: null result")
                    }
                }
            }
        }
    }

    fun fetchCategoryPerformance(
        businessId: String,
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null
    ) {
        scope.launch {
            beginFetch()
            // Leaves categoryId at the request's default, unlike turnover and profit margin.
            val request = InventoryAnalyticsRequest(
                businessId = businessId,
                storeId = storeId,
                startDate = startDate,
                endDate = endDate
            )
            // Category performance arrives as a TurnoverReport and is forwarded to the repository
            // unchanged.
            network.getCategoryPerformance(request) { list: TurnoverReport? ->
                scope.launch {
                    repository.emitCategoryPerformance(list)
                    endFetch()
                    if (list != null) {
                        SeldaroLogger.d(TAG, "fetchCategoryPerformance: success")
                    } else {
                        repository.emitErrorMessage("Failed to load category performance")
                        SeldaroLogger.e(TAG, "fetchCategoryPerformance: null result")
                    }
                }
            }
        }
    }

    fun fetchProfitMargin(
        businessId: String,
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
        categoryId: String? = null
    ) {
        scope.launch {
            beginFetch()
            val request = InventoryAnalyticsRequest(
                businessId = businessId,
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                categoryId = categoryId
            )
            // Same flow as turnover, with the result emitted as a profit margin report.
            network.getProfitMargin(request) { report: ProfitMarginReport? ->
                scope.launch {
                    repository.emitProfitMargin(report)
                    endFetch()
                    if (report != null) {
                        SeldaroLogger.d(TAG, "fetchProfitMargin: success")
                    } else {
                        repository.emitErrorMessage("Failed to load profit margin report")
                        SeldaroLogger.e(TAG, "fetchProfitMargin: null result")
                    }
                }
            }
        }
    }
}
