package com.seldaro.ai.mcp

/**
 * A task held by [TaskRegistry]; result carries the outcome, or the reason on failure.
 */
data class TaskHandle(
    val id: String,
    val kind: String,
    val status: TaskStatus,
    val startedAtMs: Long,
    val result: String?,
)
