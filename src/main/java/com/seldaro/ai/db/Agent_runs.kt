/*
 * Holds one agent run as an immutable value: prompt, model, provider, status, timing, token
 * counts, cost in micros, edit count, and an optional transcript held inline or by path.
 */
package com.seldaro.ai.db

data class Agent_runs (
    val id: String,
    val title: String,
    val prompt: String,
    val model: String,
    val providerId: String,
    val status: String,
    val source: String,
    val startedAt: Long,
    val completedAt: Long?,
    val inputTokens: Long,
    val outputTokens: Long,
    val costMicros: Long,
    val transcriptJson: String?,
    val transcriptPath: String?,
    val editCount: Long,
    val agentId: String?,
    val agentVersion: String?
)
