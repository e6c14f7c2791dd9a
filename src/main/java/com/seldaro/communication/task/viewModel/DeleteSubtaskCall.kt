package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Network op: deletes the subtask [subtaskId] of the task [taskId].
 */
class DeleteSubtaskCall(
    private val viewModel: TaskViewModel,
    private val taskId: String,
    private val subtaskId: String,
) {
    /**
     * Sends the delete-subtask request; [onResult] receives the server's response.
     */
    suspend operator fun invoke(onResult: (TaskResponse?) -> Unit) {
        // Both ids go into one DeleteSubtaskRequest; onResult is passed through unchanged, so
        // network.deleteSubtask decides when it runs.
        viewModel.network.deleteSubtask(DeleteSubtaskRequest(taskId, subtaskId), onResult)
    }
}
