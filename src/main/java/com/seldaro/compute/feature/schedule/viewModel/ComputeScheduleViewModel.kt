/*
 * Exposes compute-schedule state to the UI and runs the network calls that change it. Every public
 * operation follows one sequence: start loading both locally and in the repository, clear the
 * repository error, call ComputeScheduleNetwork, then in the response callback stop loading and
 * either update the repository's schedule list or emit an error message. The exposed StateFlows
 * are read straight from the repository, so the UI observes whatever the repository holds. Pause
 * and resume share the private action helper, while list, create, delete and run-now repeat the
 * pattern inline.
 */
package com.seldaro.compute.feature.schedule.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.schedule.model.ComputeSchedule
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.compute.feature.schedule.network.ComputeScheduleNetwork
import com.seldaro.compute.feature.schedule.repository.ComputeScheduleRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ComputeScheduleViewModel : AppViewModel() {
    /**
     * Resolved from SeldaroKoin when the view model is constructed, so a repository binding must
     * exist by then.
     */
    val repository: ComputeScheduleRepository = SeldaroKoin.get()

    /**
     * Custom getters delegate to the repository on each access instead of caching a flow here.
     */
    val allSchedules: StateFlow<List<ComputeSchedule>> get() = repository.allSchedules
    val currentSchedule: StateFlow<ComputeSchedule?> get() = repository.currentSchedule
    val scheduleIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error
    /**
     * Replaces the whole list with the payload; a null response and a null payload both end in
     * callBack(false), and the message falls back to a fixed text when the response or its message
     * is null.
     */
    fun listSchedules(request: ListComputeSchedulesRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeScheduleNetwork.shared().listSchedules(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                val schedules = response?.payload
                if (schedules != null) {
                    // The callback runs after the launched emit below, so a caller reading
                    // allSchedules inside it sees the new list.
                    scope.launch {
                        repository.emitAllSchedules(schedules)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listSchedules: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to list schedules") }
                    // callBack(false) runs directly, not inside the launched error emit, so the
                    // caller may run before error holds the new message.
                    callBack(false)
                }
            }
        }
    }

    /**
     * On success the new schedule becomes currentSchedule and is prepended to the list.
     */
    fun createSchedule(request: CreateComputeScheduleRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeScheduleNetwork.shared().createSchedule(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                val schedule = response?.payload
                if (schedule != null) {
                    scope.launch {
                        repository.emitCurrentSchedule(schedule)
                        // Reads the list's value at this moment and copies it, e.g. [A, B] becomes
                        // [S, A, B] after add(0, S).
                        val updated = repository.allSchedules.value.toMutableList()
                        updated.add(0, schedule)
                        repository.emitAllSchedules(updated)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "createSchedule: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to create schedule") }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Shared by pause and resume: function is the suspend network call, and label feeds both the
     * log and the fallback error, so "pause" yields "Failed to pause schedule".
     */
    private fun action(
        function: suspend (ScheduleActionRequest, (ScheduleResponse?) -> Unit) -> Unit,
        request: ScheduleActionRequest,
        label: String,
        callBack: (Boolean) -> Unit
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            function(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                val schedule = response?.payload
                if (schedule != null) {
                    scope.launch {
                        // Swaps in the returned schedule by matching scheduleId, e.g. [A(1), B(2)]
                        // with a payload of id 2 gives [A, new B]; if no id matches, the payload
                        // is not added.
                        val updated = repository.allSchedules.value.map {
                            if (it.scheduleId == schedule.scheduleId) schedule else it
                        }
                        repository.emitAllSchedules(updated)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "$label: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to $label schedule") }
                    callBack(false)
                }
            }
        }
    }

    fun pauseSchedule(request: ScheduleActionRequest, callBack: (Boolean) -> Unit) {
        // The bound reference is taken on the instance shared() returns at the time of this call.
        action(ComputeScheduleNetwork.shared()::pauseSchedule, request, "pause", callBack)
    }

    fun resumeSchedule(request: ScheduleActionRequest, callBack: (Boolean) -> Unit) {
        action(ComputeScheduleNetwork.shared()::resumeSchedule, request, "resume", callBack)
    }

    fun deleteSchedule(request: ScheduleActionRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().deleteSchedule(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Success is judged only by the status string, and the entry removed is the one
                // whose id matches the request, since no schedule payload is read here.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        val updated = repository.allSchedules.value.filter { it.scheduleId != request.scheduleId }
                        repository.emitAllSchedules(updated)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "deleteSchedule: non-success")
                    scope.launch { repository.emitError(response?.message ?: "Failed to delete schedule") }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Hands the started job to the caller and leaves allSchedules and currentSchedule unchanged;
     * callBack(job) runs directly in the network callback.
     */
    fun runNow(request: ScheduleActionRequest, callBack: (ComputeJob?) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().runNow(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                val job = response?.payload
                if (job != null) {
                    callBack(job)
                } else {
                    SeldaroLogger.e(TAG, "runNow: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to run schedule now") }
                    callBack(null)
                }
            }
        }
    }

    companion object {
        /**
         * Tag passed to SeldaroLogger for every failure log in this class.
         */
        private const val TAG = "ComputeScheduleViewModel"
    }
}
