package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

/**
 * Network op: updates the title, description, due date and priority of the task [taskId].
 */
class EditTaskCall(
    private val viewModel: TaskViewModel,
    private val taskId: String,
    private val title: String,
    private val description: String,
    private val dueDate: String,
    private val priority: String,
) {
    /**
     * Sends the update request; [onResult] receives the server's response.
     */
    suspend operator fun invoke(onResult: (TaskResponse?) -> Unit) {
        // Nullable fields are forwarded as given, nulls included, so UpdateTaskRequest decides
        // what a null field means. No status is passed; MarkCompletedCall sets that.
        viewModel.network.update(
            UpdateTaskRequest(
                id = taskId,
                description = description,
                dueDate = dueDate,
                priority = priority,
                title = title,
            ),
            onResult,
        )
    }
}
