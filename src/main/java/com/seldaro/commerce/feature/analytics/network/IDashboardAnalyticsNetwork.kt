package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.feature.analytics.model.CustomerAnalytics
import com.seldaro.core.feature.analytics.model.DashboardMetrics
import com.seldaro.core.feature.analytics.model.SalesAnalytics

/**
 * Dashboard analytics network contract — Kotlin (callback) form.
 *
 * Each call takes a [DashboardAnalyticsRequest] and returns a dashboard-
 * analytics DTO through `onResult`.
 */
interface IDashboardAnalyticsNetwork {
    /**
     * Every callback here takes a nullable DTO, so callers must handle null instead of expecting a
     * value on each call.
     */
    fun getMetrics(request: DashboardAnalyticsRequest, onResult: (DashboardMetrics?) -> Unit)

    fun getSalesAnalytics(request: DashboardAnalyticsRequest, onResult: (SalesAnalytics?) -> Unit)

    fun getCustomerAnalytics(request: DashboardAnalyticsRequest, onResult: (CustomerAnalytics?) -> Unit)
}
