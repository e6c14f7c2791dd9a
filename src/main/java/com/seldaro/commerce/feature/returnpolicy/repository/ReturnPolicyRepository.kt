package com.seldaro.commerce.feature.returnpolicy.repository

import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReturnPolicyRepository {
    /**
     * SupervisorJob keeps one failed emission from cancelling the scope, so later setConfig calls
     * still run; failures go to the logging handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ReturnPolicyRepository"))

    private val _configState = MutableStateFlow<ReturnPolicy?>(null)
    val config: StateFlow<ReturnPolicy?> = _configState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitConfig(value: ReturnPolicy?) = _configState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    /**
     * Emits asynchronously on the scope, so config may still hold the previous value when this
     * returns.
     */
    fun setConfig(value: ReturnPolicy?) { scope.launch { _configState.emit(value) } }

    /**
     * Writes synchronously, unlike setConfig.
     */
    fun clear() {
        _configState.value = null
        _isLoadingState.value = false
    }
}
