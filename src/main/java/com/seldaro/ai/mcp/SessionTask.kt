package com.seldaro.ai.mcp

/**
 * A task tracked for the session-tasks resource; status is "active" or "completed".
 */
data class SessionTask(
    val id: String,
    val description: String,
    val status: String,
    val createdAt: Long,
    val completedAt: Long? = null,
)
