package com.seldaro.commerce.feature.shipping.repository

import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the shipping config and its loading state as observable flows.
 */
class ShippingConfigRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. Failures go to the logging
     * handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("ShippingConfigRepository")
    )

    private val _configState = MutableStateFlow<ShippingConfig?>(null)
    private val _isLoadingState = MutableStateFlow(false)

    val config: StateFlow<ShippingConfig?> = _configState
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitConfig(value: ShippingConfig?) { _configState.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    /**
     * Returns before the value is stored, so config may still show the old value right after the
     * call. A clear() made afterwards can be overwritten when this lands.
     */
    fun setConfig(value: ShippingConfig) {
        scope.launch { _configState.emit(value) }
    }

    /**
     * Synchronous reset to the initial null and false values.
     */
    fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
