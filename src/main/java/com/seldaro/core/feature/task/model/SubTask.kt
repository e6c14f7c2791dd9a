/*
 * One subtask as a serializable value; every field has a default, so payloads missing fields still
 * decode.
 */
package com.seldaro.core.feature.task.model

import kotlinx.serialization.Serializable

@Serializable
data class SubTask(
    val id: String = "",
    val title: String = "",
    val isCompleted: Boolean = false,
    val status: TaskStatus = TaskStatus.TODO,
    val dueDate: String = "",
    val assignedTo: String = ""
)
