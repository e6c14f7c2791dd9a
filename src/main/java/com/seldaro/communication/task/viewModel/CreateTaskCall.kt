/*
 * Wraps one task-creation request: the constructor captures every field, and invoking the object
 * builds a CreateTaskRequest from them and hands it, with the caller's callback, to the view
 * model's network layer.
 */
package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Network op: creates a task from the given fields.
 */
class CreateTaskCall(
    private val viewModel: TaskViewModel,
    private val title: String,
    private val description: String,
    private val userId: String,
    private val dueDate: String,
    private val status: String,
    private val priority: String,
    private val subtasks: List<SubTask>,
    private val parentTaskId: String,
    private val projectId: String,
    private val businessId: String,
) {
    /**
     * Sends the create request; [onResult] receives the server's response.
     */
    suspend operator fun invoke(onResult: (TaskResponse?) -> Unit) {
        // userId is sent as assignedTo, so that user becomes the assignee. onResult passes through
        // untouched, so whatever the network layer delivers, null included, reaches the caller
        // directly.
        viewModel.network.create(
            CreateTaskRequest(
                title = title,
                description = description,
                assignedTo = userId,
                dueDate = dueDate,
                status = status,
                priority = priority,
                subtasks = subtasks,
                parentTaskId = parentTaskId,
                projectId = projectId,
                businessId = businessId,
            ),
            onResult,
        )
    }
}
