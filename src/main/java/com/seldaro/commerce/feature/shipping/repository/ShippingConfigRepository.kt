package com.seldaro.commerce.feature.shipping.repository

import com.seldaro.core.feature.shipping.model.ShippingConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the shipping config and its loading state as observable flows.
 */
class ShippingConfigRepository {
    private val _configState = MutableStateFlow<ShippingConfig?>(null)
    private val _isLoadingState = MutableStateFlow(false)

    val config: StateFlow<ShippingConfig?> = _configState
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitConfig(value: ShippingConfig?) { _configState.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    /**
     * Stores the value before returning, so back-to-back calls and a later clear() land in call
     * order.
     */
    fun setConfig(value: ShippingConfig) {
        _configState.value = value
    }

    /**
     * Synchronous reset to the initial null and false values.
     */
    fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
