package com.seldaro.commerce.feature.tax.repository

import com.seldaro.core.feature.tax.model.TaxConfig

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TaxConfigRepository {

    private val _configState = MutableStateFlow<TaxConfig?>(null)
    private val _isLoadingState = MutableStateFlow(false)

    val config: StateFlow<TaxConfig?> get() = _configState
    val isLoading: StateFlow<Boolean> get() = _isLoadingState

    internal suspend fun emitConfig(value: TaxConfig?) {
        _configState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }


    fun setConfig(value: TaxConfig?) {
        // The value is set synchronously, so config holds it on return, and a
        // clear() called just after takes effect.
        _configState.value = value
    }


    fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
