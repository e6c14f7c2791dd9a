package com.seldaro.ai.training

/**
 * An interrupted job with no parked reason counts as unsettled.
 */
object JobSettlement {
    /** True when the job is terminal, or interrupted with a parked reason. */
    fun isSettled(state: JobState, parkedReason: String?): Boolean =
        state.terminal || (state == JobState.INTERRUPTED && parkedReason != null)

    /**
     * Whether a job in this state can be resumed, given whether its failure is
     * retryable and whether it has a checkpoint.
     */
    fun isResumable(state: JobState, failureRetryable: Boolean, hasCheckpoint: Boolean): Boolean =
        when (state) {
            // A checkpoint alone allows resume here. FAILED also needs a retryable failure.
            JobState.CANCELLED, JobState.INTERRUPTED -> hasCheckpoint
            JobState.FAILED -> failureRetryable && hasCheckpoint
            else -> false
        }
}
