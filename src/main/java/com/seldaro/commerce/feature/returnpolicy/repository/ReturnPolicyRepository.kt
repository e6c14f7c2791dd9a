/*
 * Holds the current return policy and a loading flag as observable state, exposed as StateFlow
 * while writes stay in this class or module. Suspend emitters and direct setters both update the
 * same two flows, and clear resets both to their starting values.
 */
package com.seldaro.commerce.feature.returnpolicy.repository

import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ReturnPolicyRepository {
    private val _configState = MutableStateFlow<ReturnPolicy?>(null)
    val config: StateFlow<ReturnPolicy?> = _configState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    /**
     * StateFlow compares by equality, so emitting a policy equal to the current one does not
     * notify collectors again.
     */
    internal suspend fun emitConfig(value: ReturnPolicy?) = _configState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    /**
     * Stores the value before returning, so back-to-back calls land in call order.
     */
    fun setConfig(value: ReturnPolicy?) { _configState.value = value }

    /**
     * Writes synchronously, like setConfig.
     */
    fun clear() {
        _configState.value = null
        // Clearing also resets the loading flag, so a clear during a load leaves isLoading false.
        _isLoadingState.value = false
    }
}
