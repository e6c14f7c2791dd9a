package com.seldaro.ai.training

/**
 * Sealed, so a `when` over effects can be exhaustive; adding a variant makes each exhaustive
 * `when` fail to compile until it handles the new case.
 */
sealed interface TransitionEffect {
    data class EmitState(
        val from: JobState?,
        val to: JobState,
        val phase: String?,
        val reason: String?,
    ) : TransitionEffect

    data class EmitEnd(
        val state: JobState,
        val attempt: Int,
        val failure: JobFailure?,
        val resumable: Boolean,
        val willAutoResume: Boolean,
        val parkedReason: ParkedReason?,
    ) : TransitionEffect

    data class EmitQueued(val reason: String?) : TransitionEffect

    data class EmitReopened(
        val from: JobState,
        val action: ResumeAction,
        val attempt: Int,
    ) : TransitionEffect

    data class EmitWarning(val code: String, val message: String) : TransitionEffect

    /** Asks the running tree to stop with the given mode and reason. */
    data class RequestStop(val mode: StopMode, val reason: StopReason) : TransitionEffect

    /** Kills the whole process tree. */
    data object TreeKill : TransitionEffect

    /**
     * Schedules the given attempt, optionally resuming from a checkpoint,
     * exporting, and applying resume overrides.
     */
    data class ScheduleAttempt(
        val attempt: Int,
        val resumeFromCheckpoint: Boolean,
        val export: Boolean,
        val overrides: ResumeOverrides?,
    ) : TransitionEffect

    /**
     * Effects without parameters are singleton data objects, so they compare equal to themselves
     * and print their own name from toString.
     */
    data object WriteJobInput : TransitionEffect
    data object Spawn : TransitionEffect
    data object PruneAfterSuccess : TransitionEffect
    data object Register : TransitionEffect
    data object PurgeRunDir : TransitionEffect
}
