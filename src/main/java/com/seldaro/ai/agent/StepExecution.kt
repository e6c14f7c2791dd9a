/*
 * Holds one step's summary, success flag, counts and transcript events.
 */
package com.seldaro.ai.agent

data class StepExecution(
    val summary: String,
    val ok: Boolean,
    val toolCallCount: Int = 0,
    val tokensEstimate: Int = 0,
    val transcript: List<TranscriptEvent> = emptyList(),
)
