package com.seldaro.commerce.feature.sale.repository

import com.seldaro.core.feature.sale.model.Sale

/**
 * Repository for managing sale data and state
 *
 * This repository handles the shared state of sales data
 * across all consuming clients
 */
class SaleRepository {

    private val _salesState = kotlinx.coroutines.flow.MutableStateFlow<List<Sale>>(emptyList())
    /**
     * Callers get read-only views. Only the internal emit functions and clear() change these
     * states.
     */
    val allSales: kotlinx.coroutines.flow.StateFlow<List<Sale>> = _salesState

    private val _isLoadingState = kotlinx.coroutines.flow.MutableStateFlow(false)
    val isLoading: kotlinx.coroutines.flow.StateFlow<Boolean> = _isLoadingState

    private val _errorState = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val error: kotlinx.coroutines.flow.StateFlow<String?> = _errorState

    internal suspend fun emitAllSales(value: List<Sale>) {
        _salesState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    /**
     * Clear all cached data
     */
    fun clear() {
        // These direct assignments let clear() run outside a coroutine. Assigning a value equal to
        // the current one notifies no collectors.
        _salesState.value = emptyList()
        _isLoadingState.value = false
        _errorState.value = null
    }
}
