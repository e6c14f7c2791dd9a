/*
 * Holds a subtask's identifiers and optional new field values as a serializable request.
 */
package com.seldaro.core.feature.task.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys.
 */
@Serializable
data class UpdateSubtaskRequest(
    val taskId: String = "",
    val subtaskId: String = "",
    val title: String? = null,
    val isCompleted: Boolean? = null,
    val status: String? = null,
    val dueDate: String? = null,
    val assignedTo: String? = null,
)
