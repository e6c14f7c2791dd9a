package com.seldaro.ai.training

/**
 * Persisted training-job row: operational state (`state`/`phase`/`attempt`/`stopReason`/
 * `parkedReason`/`failure*`/timestamps), identity & provenance (`kind`/`host`/`backend`/
 * `spec*`/`submittedBy`/`idempotencyKey`/`parentJobId`/`parentModelId`/
 * `runtimeProfile`/`resolvedHash`/`priority`), the `runDir`, plus progress and result
 * fields.
 */
data class TrainingJobRecord(
    val id: String,
    val kind: JobKind,
    val state: JobState,
    /** The job's current phase. Null until one is set. */
    val phase: String? = null,
    /** User-facing run name. */
    val name: String = "",
    /** The job's spec as JSON. */
    val specJson: String? = null,
    /** Hash of this job's spec. */
    val specHash: String? = null,
    val specVersion: Int? = null,
    val resolvedHash: String? = null,
    /** The compute target. */
    val host: String,
    /** The executor backend. */
    val backend: String? = null,
    /** [backend]'s runtime profile. */
    val runtimeProfile: String? = null,
    /** The run directory. */
    val runDir: String,
    /** 1-based attempt counter. */
    val attempt: Int = 1,
    /** Step counters. */
    val stepsDone: Long = 0,
    val stepsTotal: Long? = null,
    /** Latest train loss. */
    val lastLoss: Double? = null,
    /** Latest eval loss and the pre-training baseline. */
    val lastEvalLoss: Double? = null,
    val baselineEvalLoss: Double? = null,
    val etaSeconds: Long? = null,
    /** Highest event `seq` applied. */
    val lastSeq: Long = 0,
    /** Newest saved checkpoint; its presence makes [hasCheckpoint] true. */
    val checkpointPath: String? = null,
    val resumeFidelity: ResumeFidelity? = null,
    /** What stopped the run ([StopReason]). */
    val stopReason: StopReason? = null,
    /** Why a PARKED row parked ([ParkedReason]). */
    val parkedReason: ParkedReason? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val failureHint: String? = null,
    val failureRetryable: Boolean? = null,
    /** The model ids the job produced. */
    val outputModelIds: List<String> = emptyList(),
    /** Provenance. */
    val parentJobId: String? = null,
    val parentModelId: String? = null,
    val submittedBy: String = "ui",
    /** Key that identifies a repeated submit of the same job. */
    val idempotencyKey: String? = null,
    val priority: Int = 0,
    val createdAt: Long,
    /** Null until the job first reaches STARTING. */
    val startedAt: Long? = null,
    val updatedAt: Long,
    /** Set once the job is settled; null otherwise. */
    val finishedAt: Long? = null,
    /** Set when a transition purged the run. */
    val purgedAt: Long? = null,
) {
    val hasCheckpoint: Boolean get() = checkpointPath != null

    /**
     * The parked reason is passed as its wire string, and null when the row has none.
     */
    val settled: Boolean get() = JobSettlement.isSettled(state, parkedReason?.wire)

    /**
     * A null failureRetryable counts as not retryable, the same as false.
     */
    val resumable: Boolean get() = JobSettlement.isResumable(state, failureRetryable == true, hasCheckpoint)

    /**
     * Returns null whenever failureCode is null, even if a message or hint is stored. A missing
     * message falls back to the code text.
     */
    fun failure(): JobFailure? =
        failureCode?.let {
            JobFailure(
                code = it,
                message = failureMessage ?: it,
                retryable = failureRetryable == true,
                resumable = resumable,
                hint = failureHint,
                checkpoint = checkpointPath,
            )
        }

    /**
     * resumable and failure are worked out from the row at call time and not stored. lastSeq,
     * specJson and the purge stamp are left out.
     */
    fun toSummary(): TrainingJobSummary =
        TrainingJobSummary(
            id = id,
            kind = kind,
            name = name,
            state = state,
            phase = phase,
            attempt = attempt,
            stepsDone = stepsDone,
            stepsTotal = stepsTotal,
            lastLoss = lastLoss,
            lastEvalLoss = lastEvalLoss,
            baselineEvalLoss = baselineEvalLoss,
            etaSeconds = etaSeconds,
            backend = backend,
            host = host,
            specHash = specHash,
            resumeFidelity = resumeFidelity,
            resumable = resumable,
            parkedReason = parkedReason?.wire,
            failure = failure(),
            outputModelIds = outputModelIds,
            submittedBy = submittedBy,
            createdAt = createdAt,
            startedAt = startedAt,
            finishedAt = finishedAt,
        )

    /**
     * The settlement core's context for this row, built from its stored facts plus
     * whether the owner is [longLivedOwner].
     */
    fun transitionContext(longLivedOwner: Boolean = true): TransitionContext =
        TransitionContext(
            kind = kind,
            attempt = attempt,
            phase = phase,
            stopReason = stopReason,
            hasCheckpoint = hasCheckpoint,
            failureCode = failureCode,
            failureRetryable = failureRetryable == true,
            parkedReason = parkedReason,
            purged = purgedAt != null,
            longLivedOwner = longLivedOwner,
        )

    /**
     * Applies the transition [ok] as one row update stamped at [nowMillis]. Failure
     * fields are kept only when moving to FAILED or INTERRUPTED and cleared otherwise.
     */
    fun applying(
        ok: Transition.Ok,
        nowMillis: Long,
    ): TrainingJobRecord {
        // INTERRUPTED counts here alongside FAILED, so an interrupted row also keeps its failure
        // details.
        val terminalEdge = ok.to == JobState.FAILED || ok.to == JobState.INTERRUPTED
        val to = ok.to
        val parked = ok.parkedReason
        return copy(
            state = to,
            phase = ok.phase,
            attempt = ok.attempt,
            stopReason = ok.stopReason,
            parkedReason = parked,
            failureCode = if (terminalEdge) ok.failure?.code ?: failureCode else null,
            failureMessage = if (terminalEdge) ok.failure?.message ?: failureMessage else null,
            failureHint = if (terminalEdge) ok.failure?.hint ?: failureHint else null,
            failureRetryable =
                if (terminalEdge) {
                    // On FAILED or INTERRUPTED a field from the new failure wins, and a missing
                    // one keeps the stored value. So an edge with no failure attached leaves the
                    // previous code, message, hint and retryable flag in place.
                    ok.failure?.retryable ?: failureRetryable
                } else {
                    null
                },
            startedAt =
                if (ok.to == JobState.STARTING && startedAt == null) {
                    // Only the first edge into STARTING stamps startedAt. Later attempts keep the
                    // original start time.
                    nowMillis
                } else {
                    startedAt
                },
            updatedAt = nowMillis,
            // Staying in the same settled state keeps the original finish time.
            finishedAt =
                when {
                    // Any edge into an unsettled state clears finishedAt, so a resumed or retried
                    // row has no finish time until it settles again.
                    !JobSettlement.isSettled(to, parked?.wire) -> null
                    // settled reads this row's old state and parkedReason. A row already settled
                    // in the same state keeps its finish time, or takes nowMillis when none was
                    // stored.
                    ok.to == state && settled -> finishedAt ?: nowMillis
                    else -> nowMillis
                },
            purgedAt = if (ok.purge) nowMillis else purgedAt,
        )
    }
}
