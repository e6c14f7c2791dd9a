/*
 * Immutable record of one attempt of a training job; the process ids, exit details, end state and
 * end time are nullable.
 */
package com.seldaro.ai.db

data class Training_attempts(
    val jobId: String,
    val attempt: Long,
    val rootPid: Long?,
    val rootStartedAt: Long?,
    val workerPid: Long?,
    val resumedFrom: String?,
    val resumeFidelity: String?,
    val ingestOffset: Long,
    val exitCode: Long?,
    val exitSignal: Long?,
    val endState: String?,
    val startedAt: Long,
    val endedAt: Long?,
)
