/*
 * Keeps app-level loading and zip code state in MutableStateFlows, exposed through IAppRepository
 * as read-only StateFlows. Only code in the same module can call the internal setters.
 */
package com.seldaro.core.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Concrete repository for mutable app-level state. */
class AppRepository : IAppRepository {
    private val _isLoadingState = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> get() = _isLoadingState
    internal fun setIsLoading(value: Boolean) { _isLoadingState.value = value }

    private val _zipCodeState = MutableStateFlow("")
    override val zipCode: StateFlow<String> get() = _zipCodeState
    internal fun setZipCode(value: String) { _zipCodeState.value = value }
}
