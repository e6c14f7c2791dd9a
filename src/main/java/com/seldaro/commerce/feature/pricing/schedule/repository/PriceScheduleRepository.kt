package com.seldaro.commerce.feature.pricing.schedule.repository

import com.seldaro.core.feature.pricing.model.PriceSchedule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for managing price schedules and time-based pricing.
 *
 * Holds state for:
 * - current schedule details
 * - loading state
 */
class PriceScheduleRepository {
    /**
     * The currently managed price schedule.
     */
    private val _scheduleState = MutableStateFlow<PriceSchedule?>(null)
    val schedule: StateFlow<PriceSchedule?> = _scheduleState

    /**
     * Loading indicator for schedule operations.
     */
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    // --- Internal raw setters ---

    internal suspend fun emitSchedule(value: PriceSchedule?) = _scheduleState.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    // --- Public setters ---

    /**
     * Sets the price schedule.
     */
    fun setSchedule(value: PriceSchedule?) {
        // Set on the caller thread, so schedule holds it when this returns and a following
        // clear() is not undone.
        _scheduleState.value = value
    }

    // --- Utility methods ---

    fun clear() {
        _scheduleState.value = null
        _isLoadingState.value = false
    }
}
