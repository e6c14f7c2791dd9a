package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

/**
 * Network op: sets the status of the task [taskId] to completed.
 */
class MarkCompletedCall(
    private val viewModel: TaskViewModel,
    private val taskId: String,
) {
    /**
     * Sends the status update; [onResult] receives the server's response.
     */
    suspend operator fun invoke(onResult: (TaskResponse?) -> Unit) {
        // Only taskId and status are passed; every other UpdateTaskRequest field keeps its
        // default. The status string comes from TaskStatus.COMPLETED.value.
        viewModel.network.update(
            UpdateTaskRequest(id = taskId, status = TaskStatus.COMPLETED.value),
            onResult,
        )
    }
}
