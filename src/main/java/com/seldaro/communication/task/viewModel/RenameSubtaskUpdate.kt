/*
 * Sends a subtask update carrying the new title to network, passing the caller's callback through.
 */
package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest

/** Rename one subtask. */
internal suspend fun TaskViewModel.renameSubtaskUpdate(
    taskId: String,
    subtaskId: String,
    newTitle: String,
    function: (TaskResponse?) -> Unit,
) {
    // Arguments are positional, and the callback gets a nullable TaskResponse.
    network.updateSubtask(UpdateSubtaskRequest(taskId, subtaskId, newTitle), function)
}
