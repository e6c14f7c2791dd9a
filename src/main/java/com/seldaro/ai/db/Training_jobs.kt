/*
 * Holds one training job's details as an immutable value, with nullable fields for values that may
 * be absent, such as phase, spec, loss figures, failure details and finish time.
 */
package com.seldaro.ai.db

/**
 * As a data class, instances compare equal when every field matches, and a changed job is made
 * with copy() because each property is a read-only val.
 */
data class Training_jobs(
    val id: String,
    val kind: String,
    val state: String,
    val phase: String?,
    val name: String,
    val specJson: String?,
    val specHash: String?,
    val specVersion: Long?,
    val resolvedHash: String?,
    val host: String,
    val backend: String?,
    val runtimeProfile: String?,
    val runDir: String,
    val attempt: Long,
    val stepsDone: Long,
    val stepsTotal: Long?,
    val lastLoss: Double?,
    val lastEvalLoss: Double?,
    val baselineEvalLoss: Double?,
    val etaSeconds: Long?,
    val lastSeq: Long,
    val checkpointPath: String?,
    val resumeFidelity: String?,
    val stopReason: String?,
    val parkedReason: String?,
    val failureCode: String?,
    val failureMessage: String?,
    val failureHint: String?,
    val failureRetryable: Long?,
    val outputModelIds: String?,
    val parentJobId: String?,
    val parentModelId: String?,
    val submittedBy: String,
    val idempotencyKey: String?,
    val priority: Long,
    val createdAt: Long,
    val startedAt: Long?,
    val updatedAt: Long,
    val finishedAt: Long?,
    val purgedAt: Long?
)
