/*
 * Keeps the latest stock valuation, turnover, category performance and profit margin reports, plus
 * a loading flag and an error message, in separate state flows that start empty or false. The
 * public properties are read-only views for observers. Values arrive only through the internal
 * emit functions from within the module, and clear() returns every flow to its starting value.
 */
package com.seldaro.commerce.feature.analytics.repository

import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryAnalyticsRepository {
    private val _valuationState = MutableStateFlow<StockValuationReport?>(null)
    val valuation: StateFlow<StockValuationReport?> = _valuationState

    private val _turnoverState = MutableStateFlow<TurnoverReport?>(null)
    val turnover: StateFlow<TurnoverReport?> = _turnoverState

    /**
     * Holds a TurnoverReport like turnover, but as its own flow, so emitting to one never changes
     * the other.
     */
    private val _categoryPerformanceState = MutableStateFlow<TurnoverReport?>(null)
    val categoryPerformance: StateFlow<TurnoverReport?> = _categoryPerformanceState

    private val _profitMarginState = MutableStateFlow<ProfitMarginReport?>(null)
    val profitMargin: StateFlow<ProfitMarginReport?> = _profitMarginState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    private val _errorMessageState = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessageState

    internal suspend fun emitValuation(value: StockValuationReport?) =
        _valuationState.emit(value)

    internal suspend fun emitTurnover(value: TurnoverReport?) =
        _turnoverState.emit(value)

    internal suspend fun emitCategoryPerformance(value: TurnoverReport?) =
        _categoryPerformanceState.emit(value)

    internal suspend fun emitProfitMargin(value: ProfitMarginReport?) =
        _profitMarginState.emit(value)

    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    internal suspend fun emitErrorMessage(value: String?) = _errorMessageState.emit(value)

    /**
     * Assigns directly rather than emitting, so it needs no coroutine. Afterwards observers see
     * null reports, false loading and no error.
     */
    fun clear() {
        _valuationState.value = null
        _turnoverState.value = null
        _categoryPerformanceState.value = null
        _profitMarginState.value = null
        _isLoadingState.value = false
        _errorMessageState.value = null
    }
}
