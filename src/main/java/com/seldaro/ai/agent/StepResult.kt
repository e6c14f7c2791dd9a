package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Result of one plan step.
 *
 * [transcript] holds the events recorded while running the step. Defaults to
 * empty so serialized results without a transcript still parse.
 */
@Serializable
data class StepResult(
    val id: String,
    val status: String, // "ok" | "failed" | "skipped" (mirrors StepStatus)
    val summary: String,
    val toolCallCount: Int,
    val tokensEstimate: Int,
    val transcript: List<TranscriptEvent> = emptyList(),
)
