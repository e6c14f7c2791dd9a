package com.seldaro.ai.agent

/** Result of applying one hunk: more remain, or none do. */
sealed interface HunkApplyOutcome {
    /**
     * remainingHunks counts changes still unapplied in content.
     */
    data class Partial(val remainingHunks: Int, val content: String) : HunkApplyOutcome
    data object Completed : HunkApplyOutcome
}
