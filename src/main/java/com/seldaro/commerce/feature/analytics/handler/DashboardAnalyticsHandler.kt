/*
 * Runs three dashboard analytics fetches (metrics, customer and sales) on a background coroutine
 * scope and publishes their results through the shared repository. Each fetch follows the same
 * steps: set loading to true, clear the error, build one request from the caller's parameters,
 * then call the network layer with a callback. The callback launches a new coroutine that emits
 * the result, sets loading to false and, if the result is null, sets an error message. All three
 * fetches share one loading flag and one error field, so the first fetch to finish turns loading
 * off even while another is still pending.
 */
package com.seldaro.commerce.feature.analytics.handler

import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsRequest
import com.seldaro.commerce.feature.analytics.repository.DashboardAnalyticsRepository
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Orchestrates dashboard analytics fetches.
 *
 * Pipeline: emitIsLoading(true) → emitErrorMessage(null) → network.* → repository.emit* → emitIsLoading(false).
 */
class DashboardAnalyticsHandler {

    /**
     * Public so callers can observe what the fetches emit. It is resolved from Koin when the
     * handler is built, so Koin must already be started.
     */
    val repository: DashboardAnalyticsRepository = KoinPlatform.getKoin().get()
    private val network: DashboardAnalyticsNetwork = KoinPlatform.getKoin().get()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its other launches.
     * Uncaught exceptions go to the logging handler tagged with TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    companion object {
        private const val TAG = "DashboardAnalyticsHandler"

        // Returns whatever Koin provides for this type; whether every call gets the same instance
        // depends on the Koin definition.
        fun shared(): DashboardAnalyticsHandler {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * When no arguments are given, the request uses period "THIS_MONTH", an empty storeId and null
     * start and end dates, all passed to the request unchanged.
     */
    fun fetchMetrics(
        businessId: String,
        period: String = "THIS_MONTH",
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)

            val request = DashboardAnalyticsRequest(
                businessId = businessId,
                period = period,
                startDate = startDate,
                endDate = endDate,
                storeId = storeId
            )

            // The result is handled in a fresh launch on this scope, so the repository updates run
            // there whatever thread invokes the callback.
            network.getMetrics(request) { metrics ->
                scope.launch {
                    // A null result is still emitted, which replaces any earlier metrics value
                    // with null.
                    repository.emitMetrics(metrics)
                    repository.emitIsLoading(false)
                    if (metrics != null) {
                        SeldaroLogger.d(TAG, "fetchMetrics: success")
                    } else {
                        repository.emitErrorMessage("Failed to load dashboard metrics")
                        SeldaroLogger.e(TAG, "fetchMetrics: null result")
                    }
                }
            }
        }
    }

    /**
     * Same steps as fetchMetrics, but the result goes to the customer analytics state.
     */
    fun fetchCustomerAnalytics(
        businessId: String,
        period: String = "THIS_MONTH",
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)

            val request = DashboardAnalyticsRequest(
                businessId = businessId,
                period = period,
                startDate = startDate,
                endDate = endDate,
                storeId = storeId
            )

            // A null customerAnalytics is emitted as well, and then the error message is set.
            network.getCustomerAnalytics(request) { customerAnalytics ->
                scope.launch {
                    repository.emitCustomerAnalytics(customerAnalytics)
                    repository.emitIsLoading(false)
                    if (customerAnalytics != null) {
                        SeldaroLogger.d(TAG, "fetchCustomerAnalytics: success")
                    } else {
                        repository.emitErrorMessage("Failed to load customer analytics")
                        SeldaroLogger.e(TAG, "fetchCustomerAnalytics: null result")
                    }
                }
            }
        }
    }

    /**
     * Same steps again; only the network call, emitted state and messages differ.
     */
    fun fetchSalesAnalytics(
        businessId: String,
        period: String = "THIS_MONTH",
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)

            val request = DashboardAnalyticsRequest(
                businessId = businessId,
                period = period,
                startDate = startDate,
                endDate = endDate,
                storeId = storeId
            )

            // As in the other fetches, loading goes false before the null check, so the error
            // message appears after loading has ended.
            network.getSalesAnalytics(request) { salesAnalytics ->
                scope.launch {
                    repository.emitSalesAnalytics(salesAnalytics)
                    repository.emitIsLoading(false)
                    if (salesAnalytics != null) {
                        SeldaroLogger.d(TAG, "fetchSalesAnalytics: success")
                    } else {
                        repository.emitErrorMessage("Failed to load sales analytics")
                        SeldaroLogger.e(TAG, "fetchSalesAnalytics: null result")
                    }
                }
            }
        }
    }
}
