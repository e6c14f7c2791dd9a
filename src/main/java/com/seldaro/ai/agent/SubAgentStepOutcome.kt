package com.seldaro.ai.agent

/** Result of executing one sub-agent step. */
data class SubAgentStepOutcome(
    val finalText: String,
    val ok: Boolean,
    val toolCallCount: Int,
    val tokensEstimate: Int,
    val transcript: List<TranscriptEvent>,
)
