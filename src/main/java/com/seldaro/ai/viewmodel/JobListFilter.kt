package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary

/**
 * Filter set for the job history — "Active" pools every job that is not settled,
 * except interrupted ones, which are listed under "Paused".
 */
enum class JobListFilter(val label: String) {
    ALL("All"),
    ACTIVE("Active"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    PAUSED("Paused"),
    CANCELLED("Cancelled");

    fun matches(job: TrainingJobSummary): Boolean = when (this) {
        ALL -> true
        // Unsettled INTERRUPTED jobs are left to PAUSED, so ACTIVE and PAUSED never both match the
        // same job.
        ACTIVE -> !job.settled && job.state != JobState.INTERRUPTED
        SUCCEEDED -> job.state == JobState.SUCCEEDED
        FAILED -> job.state == JobState.FAILED
        PAUSED -> job.state == JobState.INTERRUPTED
        CANCELLED -> job.state == JobState.CANCELLED
    }
}
