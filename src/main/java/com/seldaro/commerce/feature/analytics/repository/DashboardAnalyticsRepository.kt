/*
 * Keeps the latest dashboard metrics, customer and sales analytics, a loading flag and an error
 * message, each in its own state flow that starts empty or false. Callers observe the read-only
 * flows, code in the same module writes through the internal emit functions, and clear() resets
 * all five.
 */
package com.seldaro.commerce.feature.analytics.repository

import com.seldaro.core.feature.analytics.model.CustomerAnalytics
import com.seldaro.core.feature.analytics.model.DashboardMetrics
import com.seldaro.core.feature.analytics.model.SalesAnalytics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DashboardAnalyticsRepository {
    private val _metricsState = MutableStateFlow<DashboardMetrics?>(null)
    val metrics: StateFlow<DashboardMetrics?> = _metricsState

    private val _customerAnalyticsState = MutableStateFlow<CustomerAnalytics?>(null)
    val customerAnalytics: StateFlow<CustomerAnalytics?> = _customerAnalyticsState

    private val _salesAnalyticsState = MutableStateFlow<SalesAnalytics?>(null)
    val salesAnalytics: StateFlow<SalesAnalytics?> = _salesAnalyticsState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    private val _errorMessageState = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessageState

    /**
     * MutableStateFlow.emit does not suspend, and a value equal to the current one is conflated
     * and not delivered again.
     */
    internal suspend fun emitMetrics(value: DashboardMetrics?) = _metricsState.emit(value)
    internal suspend fun emitCustomerAnalytics(value: CustomerAnalytics?) = _customerAnalyticsState.emit(value)
    internal suspend fun emitSalesAnalytics(value: SalesAnalytics?) = _salesAnalyticsState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)
    internal suspend fun emitErrorMessage(value: String?) = _errorMessageState.emit(value)

    /**
     * Uses plain assignments, so it can be called outside a coroutine.
     */
    fun clear() {
        _metricsState.value = null
        _customerAnalyticsState.value = null
        _salesAnalyticsState.value = null
        _isLoadingState.value = false
        _errorMessageState.value = null
    }
}
