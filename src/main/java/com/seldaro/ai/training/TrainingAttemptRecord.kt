/*
 * Records one attempt of a training job and maps it to the smaller JobAttemptInfo view.
 */
package com.seldaro.ai.training

/**
 * Only jobId, attempt and startedAt are required; the other fields stay null, or 0 for
 * ingestOffset, until set.
 */
data class TrainingAttemptRecord(
    val jobId: String,
    val attempt: Int,
    val rootPid: Long? = null,
    val rootStartedAt: Long? = null,
    val workerPid: Long? = null,
    val resumedFrom: String? = null,
    val resumeFidelity: ResumeFidelity? = null,
    val ingestOffset: Long = 0,
    val exitCode: Int? = null,
    val exitSignal: Int? = null,
    val endState: JobState? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
) {
    /**
     * Drops process ids, ingestOffset and exitSignal; endState becomes its wire value, or null
     * when unset.
     */
    fun toInfo(): JobAttemptInfo =
        JobAttemptInfo(
            attempt = attempt,
            startedAt = startedAt,
            endedAt = endedAt,
            endState = endState?.wire,
            resumedFrom = resumedFrom,
            resumeFidelity = resumeFidelity,
            exitCode = exitCode,
        )
}
