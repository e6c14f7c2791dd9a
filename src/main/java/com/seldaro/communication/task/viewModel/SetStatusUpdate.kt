/*
 * Sends a task update carrying the new status to network, passing the caller's callback through.
 */
package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

/** Set a task's status. */
internal suspend fun TaskViewModel.setStatusUpdate(
    taskId: String,
    status: TaskStatus,
    function: (TaskResponse?) -> Unit,
) {
    // The request carries status.value rather than the TaskStatus enum itself.
    network.update(UpdateTaskRequest(taskId, status.value), function)
}
