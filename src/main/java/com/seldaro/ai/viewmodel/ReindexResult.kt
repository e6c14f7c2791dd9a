package com.seldaro.ai.viewmodel

/**
 * Outcome of asking for a reindex; only Skipped and Failed carry a reason.
 */
sealed class ReindexResult {
    data object Started : ReindexResult()

    /** Nothing was indexed; [reason] says why. */
    data class Skipped(val reason: String) : ReindexResult()

    /** Reindexing failed; [reason] says why. */
    data class Failed(val reason: String) : ReindexResult()
}
