package com.seldaro.ai.util

// ── Diff operation model ──────────────────────────────────────────────────────

/**
 * A single operation produced by the diff algorithm.
 */
sealed class DiffOp {
    /** The line exists in both versions unchanged. */
    data class Equal(val text: String) : DiffOp()

    /** The line was added in the new version. */
    data class Insert(val text: String) : DiffOp()

    /** The line was removed from the old version. */
    data class Delete(val text: String) : DiffOp()
}
