package com.seldaro.ai.agent

/** Records the verification summary of a tool call via the top-level [recordVerifySummary]. */
internal class VerifySummaryRecorder {
    /**
     * Forwards name and summary unchanged to the top-level recorder function.
     */
    suspend operator fun invoke(name: String, summary: String) {
        recordVerifySummary(name, summary)
    }
}
