/*
 * Keeps the store-hours configuration, null when none is set, and a loading flag as observable
 * state flows. setConfig writes asynchronously on a background scope, whereas clear resets
 * synchronously and emitConfig suspends until the value is stored.
 */
package com.seldaro.commerce.feature.storehours.repository

import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StoreHoursRepository {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StoreHoursRepository")
    )

    private val _config = MutableStateFlow<StoreHours?>(null)
    val config: StateFlow<StoreHours?> get() = _config

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    fun setConfig(value: StoreHours?) {
        scope.launch { _config.emit(value) }
    }

    /**
     * Sets both flows directly, so observers see null and not-loading before this returns.
     */
    fun clear() {
        _config.value = null
        _isLoading.value = false
    }

    internal suspend fun emitConfig(value: StoreHours?) = _config.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoading.emit(value)
}
