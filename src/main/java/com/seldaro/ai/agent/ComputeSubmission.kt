package com.seldaro.ai.agent

/** What Seldaro Compute returned: a job id, or a schedule id when the request carried a cron. */
data class ComputeSubmission(val id: String, val kind: Kind) {
    /**
     * Schedule only when submit was given a non-null schedule; otherwise Job.
     */
    enum class Kind { Job, Schedule }
}
