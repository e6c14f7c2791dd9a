/*
 * Serializable request body carrying a task id, one subtask and an optional nullable position.
 */
package com.seldaro.core.feature.task.network

import com.seldaro.core.feature.task.model.SubTask
import kotlinx.serialization.Serializable

@Serializable
data class AddSubtaskRequest(
    val taskId: String = "",
    val subtask: SubTask = SubTask(),
    val position: Int? = null
)
