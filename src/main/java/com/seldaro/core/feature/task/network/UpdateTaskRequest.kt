/*
 * Holds the fields of a task update as one kotlinx-serializable value, including nested SubTask
 * items and a list of field names in clearFields.
 */
package com.seldaro.core.feature.task.network

import com.seldaro.core.feature.task.model.SubTask
import kotlinx.serialization.Serializable

/**
 * Every property has a default (a blank string, null or an empty list), so callers can pass only
 * the fields they set.
 */
@Serializable
data class UpdateTaskRequest(
    val id: String = "",
    val status: String = "",
    val title: String = "",
    val description: String = "",
    val dueDate: String = "",
    val priority: String = "",
    val progress: Int? = null,
    val subtasks: List<SubTask> = emptyList(),
    val parentTaskId: String = "",
    val projectId: String = "",
    val businessId: String = "",
    val clearFields: List<String> = emptyList(),
    val startDate: String = "",
    val assignedTo: String = "",
)
