/*
 * Serializable payload identifying a subtask and its parent task for deletion.
 */
package com.seldaro.core.feature.task.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSubtaskRequest(
    val taskId: String = "",
    val subtaskId: String = ""
)
