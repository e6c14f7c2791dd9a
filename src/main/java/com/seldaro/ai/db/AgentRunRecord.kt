package com.seldaro.ai.db

/**
 * completedAt defaults to null, and the token and cost counters default to 0, so a new run records
 * no usage.
 */
data class AgentRunRecord(
    val id: String,
    val title: String,
    val prompt: String,
    val model: String,
    val providerId: String,
    val status: String,
    val source: String,
    val startedAt: Long,
    val completedAt: Long? = null,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val costMicros: Long = 0,
    /** Transcript JSON stored inline. */
    val transcriptJson: String? = null,
    /**
     * When non-null and [transcriptJson] is null, the JSON lives on disk.
     */
    val transcriptPath: String? = null,
    val editCount: Long = 0,
    val agentId: String? = null,
    val agentVersion: String? = null,
)
