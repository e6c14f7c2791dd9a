/*
 * Holds observable schedule state: the full list, the current schedule, a loading flag and an
 * error message. Code inside the module writes through the emit methods, and other code observes
 * the read-only StateFlow views.
 */
package com.seldaro.compute.feature.schedule.repository

import com.seldaro.compute.feature.schedule.model.ComputeSchedule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeScheduleRepository {

    private val _allSchedulesState = MutableStateFlow<List<ComputeSchedule>>(emptyList())
    /**
     * Typed as StateFlow, so callers outside the class get no setter.
     */
    val allSchedules: StateFlow<List<ComputeSchedule>> = _allSchedulesState

    private val _currentScheduleState = MutableStateFlow<ComputeSchedule?>(null)
    val currentSchedule: StateFlow<ComputeSchedule?> = _currentScheduleState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState

    /**
     * Emitting to a MutableStateFlow does not suspend, and a value equal to the current one causes
     * no new emission to collectors.
     */
    internal suspend fun emitAllSchedules(value: List<ComputeSchedule>) {
        _allSchedulesState.emit(value)
    }

    internal suspend fun emitCurrentSchedule(value: ComputeSchedule?) {
        _currentScheduleState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    /**
     * Sets values directly, so it needs no coroutine and restores all four flows to their starting
     * values.
     */
    fun clear() {
        _allSchedulesState.value = emptyList()
        _currentScheduleState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}
