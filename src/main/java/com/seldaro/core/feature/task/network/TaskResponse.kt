/*
 * Serializable response envelope carrying status, message and an optional TaskPayload, each
 * falling back to its default when absent.
 */
package com.seldaro.core.feature.task.network

import kotlinx.serialization.Serializable

@Serializable
data class TaskResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: TaskPayload? = null
)
