package com.seldaro.commerce.feature.platform.repository

import com.seldaro.core.feature.platform.model.Platform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reactive repository for platform state.
 */
class PlatformRepository {
    private val _platformsState = MutableStateFlow<List<Platform>>(emptyList())

    private val _selectedPlatformState = MutableStateFlow<Platform?>(null)

    private val _isLoadingState = MutableStateFlow(false)

    // Internal setters for service layer

    internal suspend fun emitPlatforms(value: List<Platform>) {
        _platformsState.emit(value)
    }

    internal suspend fun emitSelectedPlatform(value: Platform?) {
        _selectedPlatformState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    /**
     * The current list of connected platforms.
     */
    fun getPlatforms(): StateFlow<List<Platform>> = _platformsState

    /**
     * Currently selected platform.
     */
    fun getSelectedPlatform(): StateFlow<Platform?> = _selectedPlatformState

    /**
     * Loading state for platform queries.
     */
    fun isLoading(): StateFlow<Boolean> = _isLoadingState

    /**
     * Sets the platform list.
     */
    fun setPlatforms(value: List<Platform>) {
        // Direct value write takes effect at once, so the list is visible when this returns and
        // stays ordered with a following clear().
        _platformsState.value = value
    }

    /**
     * Clears all platform state.
     */
    fun clear() {
        // Direct value writes take effect at once, so clear() needs no coroutine.
        _platformsState.value = emptyList()
        _selectedPlatformState.value = null
        _isLoadingState.value = false
    }
}
