/*
 * Serializable value describing one task: who assigned it to whom, its dates, status, priority and
 * progress, plus nested subtasks.
 */
package com.seldaro.core.feature.task.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys and a new task starts in progress
 * at medium priority.
 */
@Serializable
data class SeldaroTask(
    val title: String = "",
    val description: String = "",
    val assignedTo: String = "",
    val assignedBy: String = "",
    val startDate: String = "",
    val dueDate: String = "",
    val status: TaskStatus = TaskStatus.IN_PROGRESS,
    val priority: TaskPriority = TaskPriority.MEDIUM,
    val subtasks: List<SubTask> = listOf(),
    val subtaskIds: String = "",
    val parentTaskId: String = "",
    val progress: Int = 0,
    val projectId: String = "",
    val businessId: String = "",
    val attachments: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
