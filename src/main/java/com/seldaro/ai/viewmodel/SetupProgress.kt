package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobState

/**
 * Live progress of a running (or terminal) setup job.
 */
data class SetupProgress(
    val jobId: String,
    val state: JobState,
    /** Latest phase reported while the job runs. */
    val phase: String? = null,
    val what: String? = null,
    val done: Long? = null,
    val total: Long? = null,
    val unit: String? = null,
    /** Failure details, if any. */
    val failure: JobFailure? = null,
) {
    /**
     * Follows only state.terminal; a non-null failure alone doesn't mark the job finished.
     */
    val finished: Boolean get() = state.terminal
}
