package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Network op: deletes the task [id].
 */
class DeleteTaskCall(
    private val viewModel: TaskViewModel,
    private val id: String,
) {
    /**
     * Sends the delete request; [onResult] receives the server's response.
     */
    suspend operator fun invoke(onResult: (TaskResponse?) -> Unit) {
        // id and onResult are passed straight through; network.delete decides when onResult runs.
        viewModel.network.delete(id, onResult)
    }
}
