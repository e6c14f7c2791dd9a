/*
 * Sets one subtask's completion flag to a given target through network's subtask update.
 */
package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest

/** Set one subtask's `isCompleted` to the target value. */
internal suspend fun TaskViewModel.toggleSubtaskUpdate(
    taskId: String,
    subtaskId: String,
    targetCompleted: Boolean,
    function: (TaskResponse?) -> Unit,
) {
    // Only isCompleted is named, so the other request fields keep their constructor defaults.
    network.updateSubtask(
        UpdateSubtaskRequest(taskId, subtaskId, isCompleted = targetCompleted),
        function,
    )
}
