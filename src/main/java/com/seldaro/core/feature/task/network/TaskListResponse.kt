package com.seldaro.core.feature.task.network

import kotlinx.serialization.Serializable

/**
 * Envelope response for a task list.
 */
@Serializable
data class TaskListResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: TaskListPayload? = null,
)
