package com.seldaro.ai.training

/**
 * The outcome of one attempt at a transition.
 */
sealed interface Transition {

    /** Legal: the target state [to], with what goes along with it. */
    data class Ok(val to: JobState, val phase: String? = null,
                  val parkedReason: ParkedReason? = null, val effects: List<TransitionEffect> = emptyList(),
                  val attempt: Int = 1, val stopReason: StopReason? = null,
                  val failure: JobFailure? = null) : Transition {

        /**
         * Derived from effects on each read, so a copy with different effects reports its own
         * value.
         */
        val purge: Boolean get() = effects.any { it is TransitionEffect.PurgeRunDir }
        /**
         * Passes the parked reason's wire form, or null when there is none, so settlement depends
         * only on target state and reason.
         */
        val settled: Boolean get() = JobSettlement.isSettled(to, parkedReason?.wire)
    }

    /** Illegal, with the reason why. */
    data class Illegal(val reason: String) : Transition
}
