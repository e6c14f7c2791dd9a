/*
 * Serializable payload for creating a task, with its subtasks and links to a parent task, project
 * and business.
 */
package com.seldaro.core.feature.task.network

import com.seldaro.core.feature.task.model.SubTask
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing on decode become empty strings or an empty list.
 */
@Serializable
data class CreateTaskRequest(
    val title: String = "",
    val description: String = "",
    val assignedTo: String = "",
    val assignedBy: String = "",
    val startDate: String = "",
    val dueDate: String = "",
    val status: String = "",
    val priority: String = "",
    val subtasks: List<SubTask> = emptyList(),
    val parentTaskId: String = "",
    val projectId: String = "",
    val businessId: String = ""
)
