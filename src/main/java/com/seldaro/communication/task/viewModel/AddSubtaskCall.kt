package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Network op: adds [subtask] to the task [taskId].
 */
class AddSubtaskCall(
    private val viewModel: TaskViewModel,
    private val taskId: String,
    private val subtask: SubTask,
) {
    /**
     * Sends the add-subtask request; [onResult] receives the server's response.
     */
    suspend operator fun invoke(onResult: (TaskResponse?) -> Unit) {
        // onResult is passed through unchanged, so network.addSubtask alone decides when, and
        // whether, the server's response reaches the caller.
        viewModel.network.addSubtask(
            AddSubtaskRequest(taskId, subtask),
            onResult,
        )
    }
}
