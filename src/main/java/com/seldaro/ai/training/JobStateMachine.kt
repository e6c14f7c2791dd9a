/*
 * Decides, as pure functions of a state, a signal and a TransitionContext, whether a training job
 * may move and what the move must record and emit. transition sends each JobSignal to a per-state
 * rule. Most rules end in step, which orders the warning, reopen, state, end and remaining effects
 * into one Transition.Ok, while refused moves become Transition.Illegal with a readable reason.
 * apply wraps transition for a TrainingJobRecord, derives the context from the record and applies
 * only legal results. submit stands apart as the only way to create a job, since no source state
 * exists.
 */
package com.seldaro.ai.training

/**
 * The job state machine as a PURE TABLE.
 *
 *   transition(state, signal, ctx) -> Transition
 *   apply(record, signal, now)     -> (record', Transition)
 *
 * Everything deterministic lives here so it is unit-testable without a
 * process, a clock or a filesystem.
 *
 * Orchestration — spawning the executor, streaming the trainer, scheduling
 * retries, doing the I/O an effect describes — happens elsewhere. The table
 * answers exactly two questions: is the move legal, and what must be recorded.
 */
object JobStateMachine {

    // ───────────────────────── submission ──────────────────────────

    /**
     * Creation is not a transition (there is no source state) but it must
     * produce the same kind of value, so it is expressed as one.
     */
    fun submit(kind: JobKind = JobKind.TRAIN): Transition.Ok {
        // A TRAIN or EXPORT job gets WriteJobInput ahead of the queued event; any other JobKind
        // gets only EmitQueued, with a null argument.
        val effects = buildList {
            if (kind == JobKind.TRAIN || kind == JobKind.EXPORT) add(TransitionEffect.WriteJobInput)
            add(TransitionEffect.EmitQueued(null))
        }
        // Built directly rather than through step, so no state_changed or end event is produced.
        // The job starts QUEUED in phase "waiting" with no parked reason and attempt 1, and the
        // resume paths later increment that attempt.
        return Transition.Ok(JobState.QUEUED, "waiting", null, effects, 1)
    }

    // ───────────────────────── transition ──────────────────────────

    fun transition(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition {
        // The when is used as a value, so the compiler requires every JobSignal subtype to have a
        // branch, and adding a signal forces a decision here. Each branch either names the one
        // source state it accepts or delegates to a per-situation rule.
        return when (signal) {
            // Submit is refused in every state because creation goes through submit(), which needs
            // no source state.
            JobSignal.Submit ->
                illegal(from, signal, "submit creates a job; use JobStateMachine.submit")

            is JobSignal.Cancel ->
                cancel(from, signal, ctx)

            is JobSignal.AdmissionFailed -> when (from) {
                // Admission can fail only while the job is still QUEUED. The failure keeps the
                // current phase, and its code becomes the state reason.
                JobState.QUEUED -> failed(
                    from, ctx,
                    FailureCodes.failure(signal.code, signal.message, ctx.hasCheckpoint),
                )
                else -> illegal(from, signal)
            }

            JobSignal.Dequeue -> when (from) {
                // No phase is passed, so the STARTING move carries a null phase until HelloOk
                // names one. Spawn follows the state event in the effect list.
                JobState.QUEUED -> step(from, JobState.STARTING, ctx, extra = listOf(TransitionEffect.Spawn))
                else -> illegal(from, signal)
            }

            is JobSignal.HelloOk -> when (from) {
                // The trainer's own first phase wins. JobPhases.first supplies a default for the
                // job's kind only when hello names none.
                JobState.STARTING -> step(
                    from, JobState.RUNNING, ctx,
                    phase = signal.firstPhase ?: JobPhases.first(ctx.kind),
                )
                else -> illegal(from, signal)
            }

            is JobSignal.StartFailed -> when (from) {
                // TreeKill lands after the FAILED state and end events, because step places
                // non-warning extras last.
                JobState.STARTING -> failed(
                    from, ctx,
                    FailureCodes.failure(signal.code, signal.message, ctx.hasCheckpoint),
                    extra = listOf(TransitionEffect.TreeKill),
                )
                else -> illegal(from, signal)
            }

            is JobSignal.Phase -> phase(from, signal, ctx)

            JobSignal.Stall -> when (from) {
                // A stall does not fail the job at once. It requests a checkpointing stop with
                // reason STALLED, and byStopReason later turns the acknowledgement into FAILED
                // with code stalled.
                JobState.RUNNING -> stopping(from, ctx, StopReason.STALLED, StopMode.CHECKPOINT)
                else -> illegal(from, signal)
            }

            is JobSignal.Done -> done(from, signal, ctx)

            is JobSignal.ExitWithoutDone -> exitWithoutDone(from, signal, ctx)

            JobSignal.GraceExpired -> when (from) {
                // step moves the warning ahead of the state and end events, while TreeKill stays
                // at the end. The final state still depends on the stop reason recorded when the
                // stop was requested.
                JobState.STOPPING -> byStopReason(
                    from, ctx,
                    extra = listOf(
                        TransitionEffect.TreeKill,
                        TransitionEffect.EmitWarning(
                            "cancel_escalated",
                            "the trainer did not stop within its grace period and was killed",
                        ),
                    ),
                )
                else -> illegal(from, signal)
            }

            JobSignal.RegisterOk -> when (from) {
                // Only a successful registration ends a job as SUCCEEDED. PruneAfterSuccess runs
                // after the end event.
                JobState.FINALIZING -> step(
                    from, JobState.SUCCEEDED, ctx, extra = listOf(TransitionEffect.PruneAfterSuccess),
                )
                else -> illegal(from, signal)
            }

            is JobSignal.RegisterFailed -> when (from) {
                // The code is always register_failed, the one code retryRegistration accepts. The
                // signal's own code appears only in the message, and only when the signal gives no
                // message.
                JobState.FINALIZING -> failed(
                    from, ctx,
                    FailureCodes.failure(
                        "register_failed",
                        "registration failed (${signal.message ?: signal.code})",
                        ctx.hasCheckpoint,
                    ),
                )
                else -> illegal(from, signal)
            }

            // The two retry paths differ: registration re-enters FINALIZING on the same attempt,
            // while export goes back to QUEUED with an export-only attempt.
            JobSignal.RetryRegistration -> retryRegistration(from, signal, ctx)

            JobSignal.RetryExport -> retryExport(from, signal, ctx)

            JobSignal.OwnerLost -> ownerLost(from, signal, ctx)

            JobSignal.AutoResume -> autoResume(from, signal, ctx)

            is JobSignal.AutoResumeDeclined -> when (from) {
                // Parking IS the transition: the same state, a reason set, and
                // an event so a human can see why nothing happened.
                JobState.INTERRUPTED -> when {
                    // Parking keeps the state INTERRUPTED, so forceStateEvent makes step emit
                    // state_changed anyway. The parked reason passed to step is what can make the
                    // job settled and produce its end event, and that event carries the failure
                    // already on the record. A second decline is refused rather than parking the
                    // job again.
                    ctx.parkedReason == null -> step(
                        from, JobState.INTERRUPTED, ctx,
                        phase = ctx.phase,
                        parked = signal.reason,
                        stateReason = signal.reason.wire,
                        forceStateEvent = true,
                    )
                    else -> illegal(from, signal, "the job is already parked (${ctx.parkedReason.wire})")
                }
                else -> illegal(from, signal)
            }

            is JobSignal.Resume -> resume(from, signal, ctx)

            JobSignal.Delete -> delete(from, signal, ctx)
        }
    }

    /**
     * transition/3 plus the record mutation. On an illegal move the record is
     * returned UNCHANGED: a job never absorbs a signal it did not ask for.
     */
    fun apply(
        record: TrainingJobRecord,
        signal: JobSignal,
        nowMillis: Long,
        longLivedOwner: Boolean = true,
    ): Pair<TrainingJobRecord, Transition> {
        // The context is derived from the record itself, so the state judged is always the
        // record's own. longLivedOwner defaults to true and is read only by the AutoResume rule.
        val t = transition(record.state, signal, record.transitionContext(longLivedOwner))
        return when (t) {
            is Transition.Ok -> record.applying(t, nowMillis) to t
            is Transition.Illegal -> record to t
        }
    }

    // ───────────────────────── per-situation rules ──────────────────────────

    private fun cancel(from: JobState, signal: JobSignal.Cancel, ctx: TransitionContext): Transition =
        when (from) {
            // No trainer is running in these states, so they cancel directly without a stop
            // request. From a parked INTERRUPTED job, the move into CANCELLED drops the parked
            // reason, since step receives none.
            JobState.QUEUED, JobState.INTERRUPTED ->
                step(from, JobState.CANCELLED, ctx, stateReason = StopReason.USER.wire)

            // A live process must be asked to stop first. The mode comes from the caller, and the
            // reason is USER.
            JobState.STARTING, JobState.RUNNING ->
                stopping(from, ctx, StopReason.USER, signal.mode)

            // Already on its way out: deliver the mode the caller now wants.
            JobState.STOPPING -> Transition.Ok(
                to = JobState.STOPPING,
                phase = ctx.phase,
                attempt = ctx.attempt,
                effects = listOf(TransitionEffect.RequestStop(signal.mode, StopReason.USER)),
                stopReason = StopReason.USER,
            )

            // Cancelling during registration is refused; the job settles through RegisterOk or
            // RegisterFailed instead.
            JobState.FINALIZING -> illegal(from, signal, "registration is in progress and cannot be cancelled")

            JobState.SUCCEEDED, JobState.FAILED, JobState.CANCELLED ->
                illegal(from, signal, "the job is already settled")
        }

    /**
     * Phase reports never change the state. In QUEUED, only names in JobPhases.QUEUED_PHASES are
     * accepted, and each is re-announced through EmitQueued. In RUNNING and STOPPING any name is
     * accepted, and the existing stop reason is carried over so a pending stop keeps its reason.
     * STARTING and settled states refuse phase reports.
     */
    private fun phase(from: JobState, signal: JobSignal.Phase, ctx: TransitionContext): Transition =
        when (from) {
            JobState.QUEUED -> when {
                // Queue phases keep the job QUEUED and only report the phase.
                signal.name in JobPhases.QUEUED_PHASES ->
                    Transition.Ok(
                        to = JobState.QUEUED,
                        phase = signal.name,
                        attempt = ctx.attempt,
                        effects = listOf(TransitionEffect.EmitQueued(signal.name)),
                    )

                else -> illegal(from, signal, "'${signal.name}' is not a queue phase")
            }

            // A phase changes the phase and nothing else.
            JobState.RUNNING, JobState.STOPPING ->
                Transition.Ok(from, signal.name, attempt = ctx.attempt, stopReason = ctx.stopReason)

            else -> illegal(from, signal)
        }

    /**
     * Maps the trainer's done line to a state by source state and status. From STARTING or
     * RUNNING, a cancelled status means the trainer stopped without being asked, so its code
     * decides the outcome. From STOPPING, the stop reason on the record decides. A success always
     * goes to FINALIZING, and a missing failure code is reported as trainer_crashed.
     */
    private fun done(from: JobState, signal: JobSignal.Done, ctx: TransitionContext): Transition {
        val code = signal.code
        return when (from) {
            JobState.STARTING, JobState.RUNNING -> when (signal.status) {
                DoneStatus.SUCCEEDED -> finalizing(from, ctx)

                DoneStatus.FAILED -> failed(
                    from, ctx,
                    FailureCodes.failure(code ?: "trainer_crashed", signal.message, ctx.hasCheckpoint),
                )

                // A cancelled done line without a stop request: classify by code.
                DoneStatus.CANCELLED -> when {
                    // Codes listed in FailureCodes.INTERRUPTING_CODES end in INTERRUPTED rather
                    // than FAILED, so the job stays open to resume and autoResume.
                    code in FailureCodes.INTERRUPTING_CODES ->
                        interrupted(from, ctx, FailureCodes.failure(code!!, signal.message, ctx.hasCheckpoint))

                    // stop_requested counts as a user cancel even though no Cancel signal moved
                    // the job to STOPPING.
                    code == "stop_requested" ->
                        step(from, JobState.CANCELLED, ctx, stateReason = StopReason.USER.wire)

                    else ->
                        failed(from, ctx, FailureCodes.failure(code ?: "trainer_crashed", signal.message, ctx.hasCheckpoint))
                }
            }

            JobState.STOPPING -> when (signal.status) {
                // A run that finishes before it honours the stop is still registered, so STOPPING
                // can reach FINALIZING.
                DoneStatus.SUCCEEDED -> finalizing(from, ctx)

                DoneStatus.FAILED ->
                    failed(from, ctx, FailureCodes.failure(code ?: "trainer_crashed", signal.message, ctx.hasCheckpoint))

                // An acknowledged stop: classify by WHY it was asked for.
                DoneStatus.CANCELLED -> byStopReason(from, ctx)
            }

            else -> illegal(from, signal)
        }
    }

    /**
     * A trainer that exits without a done line fails from STARTING or RUNNING with the signal's
     * code, and its process tree is killed after the end event. In STOPPING, the exit is taken as
     * the stop and byStopReason chooses the state. The warning then carries the signal's code and,
     * when no message is given, a fixed explanation.
     */
    private fun exitWithoutDone(
        from: JobState,
        signal: JobSignal.ExitWithoutDone,
        ctx: TransitionContext,
    ): Transition =
        when (from) {
            JobState.STARTING, JobState.RUNNING ->
                failed(
                    from, ctx,
                    FailureCodes.failure(signal.code, signal.message, ctx.hasCheckpoint),
                    extra = listOf(TransitionEffect.TreeKill),
                )

            // Asked to stop and it died before answering: honour the stop.
            JobState.STOPPING -> byStopReason(
                from, ctx,
                extra = listOf(
                    TransitionEffect.TreeKill,
                    TransitionEffect.EmitWarning(signal.code, signal.message ?: "the trainer exited without a done line while stopping"),
                ),
            )

            else -> illegal(from, signal)
        }

    /**
     * Re-enters FINALIZING directly, keeping the same attempt and adding a Register effect.
     * Leaving FAILED for FINALIZING passes the reopen action step requires when a job leaves
     * settlement; without it, requireNotNull throws. The state check runs before the purge check,
     * so a job in the wrong state reports the state error first.
     */
    private fun retryRegistration(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition =
        when {
            from != JobState.FAILED || ctx.failureCode != "register_failed" ->
                illegal(from, signal, "only a job that FAILED with register_failed can retry registration")

            ctx.purged ->
                illegal(from, signal, "the run directory was deleted")

            else -> step(
                from, JobState.FINALIZING, ctx,
                reopen = ResumeAction.RETRY_REGISTRATION,
                stateReason = ResumeAction.RETRY_REGISTRATION.wire,
                extra = listOf(TransitionEffect.Register),
            )
        }

    private fun retryExport(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition =
        when {
            // Whether export can be retried depends only on the failure code, and
            // FailureCodes.isExportRetryable decides which codes qualify.
            from != JobState.FAILED || !FailureCodes.isExportRetryable(ctx.failureCode) ->
                illegal(from, signal, "only a job that FAILED in export (export_*, gguf_*, quantize_failed) can retry export")

            ctx.purged ->
                illegal(from, signal, "the run directory was deleted")

            else -> {
                // A new attempt number is taken: a job on attempt 2 is queued as attempt 3. The
                // same number goes to the reopened event, the result and ScheduleAttempt.
                val nextAttempt = ctx.attempt + 1
                step(
                    from, JobState.QUEUED, ctx,
                    phase = "waiting",
                    attempt = nextAttempt,
                    reopen = ResumeAction.RETRY_EXPORT,
                    stateReason = ResumeAction.RETRY_EXPORT.wire,
                    extra = listOf(
                        TransitionEffect.EmitQueued(ResumeAction.RETRY_EXPORT.wire),
                        // A phase-only attempt, scheduled without a checkpoint
                        // and without overrides.
                        TransitionEffect.ScheduleAttempt(nextAttempt, resumeFromCheckpoint = false, export = true, overrides = null),
                    ),
                )
            }
        }

    /**
     * Losing the owner interrupts any job with a live trainer and records supervisor_lost, with
     * the source state's wire name in the message. In FINALIZING, the state, phase and attempt are
     * kept and Register is issued again without a state event. QUEUED and settled states refuse
     * the signal.
     */
    private fun ownerLost(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition =
        when (from) {
            JobState.STARTING, JobState.RUNNING, JobState.STOPPING ->
                interrupted(
                    from, ctx,
                    FailureCodes.failure(
                        "supervisor_lost",
                        "the owner stopped while the job was ${from.wire}",
                        ctx.hasCheckpoint,
                    ),
                )

            // Still finalizing: register again.
            JobState.FINALIZING ->
                Transition.Ok(JobState.FINALIZING, ctx.phase, null, listOf(TransitionEffect.Register), ctx.attempt)

            else -> illegal(from, signal)
        }

    /**
     * Checks run in a fixed order, so the first unmet condition names the reason: wrong state,
     * parked, short-lived owner, no checkpoint, purged directory. No reopen action is passed to
     * step, so this move requires JobSettlement to treat an unparked INTERRUPTED job as not
     * settled; otherwise step's requireNotNull throws.
     */
    private fun autoResume(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition =
        when {
            from != JobState.INTERRUPTED ->
                illegal(from, signal)

            ctx.parkedReason != null ->
                illegal(from, signal, "the job is parked (${ctx.parkedReason.wire})")

            // Only a long-lived owner may resume work by itself.
            !ctx.longLivedOwner ->
                illegal(from, signal, "only a long-lived owner (app or serve) auto-resumes")

            !ctx.hasCheckpoint ->
                illegal(from, signal, "there is no checkpoint to resume from")

            ctx.purged ->
                illegal(from, signal, "the run directory was deleted")

            else -> {
                // Resumes from the checkpoint on the next attempt number. The fixed text
                // auto_resume serves as both the state reason and the queued label.
                val nextAttempt = ctx.attempt + 1
                step(
                    from, JobState.QUEUED, ctx,
                    phase = "waiting",
                    attempt = nextAttempt,
                    stateReason = "auto_resume",
                    extra = listOf(
                        TransitionEffect.EmitQueued("auto_resume"),
                        TransitionEffect.ScheduleAttempt(nextAttempt, resumeFromCheckpoint = true, export = false, overrides = null),
                    ),
                )
            }
        }

    /**
     * Eligibility depends on the source state: INTERRUPTED always qualifies, FAILED needs a
     * retryable failure and a checkpoint, and CANCELLED needs a checkpoint. An INTERRUPTED job
     * without a checkpoint is still queued, with resumeFromCheckpoint false. Unlike autoResume,
     * this also accepts a parked INTERRUPTED job. The RESUME reopen action covers moves out of any
     * settled state, and the queued job carries no parked reason.
     */
    private fun resume(from: JobState, signal: JobSignal.Resume, ctx: TransitionContext): Transition {
        val eligible = when (from) {
            JobState.INTERRUPTED -> true
            JobState.FAILED -> ctx.failureRetryable && ctx.hasCheckpoint
            JobState.CANCELLED -> ctx.hasCheckpoint
            else -> false
        }
        return when {
            !eligible ->
                illegal(
                    from, signal,
                    when (from) {
                        JobState.INTERRUPTED, JobState.CANCELLED -> "there is no checkpoint to resume from"
                        // For FAILED, the message names whichever condition failed, checking
                        // retryability before the checkpoint, as eligibility does.
                        JobState.FAILED -> if (!ctx.failureRetryable) "the failure (${ctx.failureCode}) is not retryable"
                        else "there is no checkpoint to resume from"
                        else -> "only INTERRUPTED, CANCELLED or retryable FAILED jobs can be resumed"
                    },
                )

            ctx.purged ->
                illegal(from, signal, "the run directory was deleted")

            else -> {
                val nextAttempt = ctx.attempt + 1
                step(
                    from, JobState.QUEUED, ctx,
                    phase = "waiting",
                    attempt = nextAttempt,
                    reopen = ResumeAction.RESUME,
                    stateReason = ResumeAction.RESUME.wire,
                    extra = listOf(
                        TransitionEffect.EmitQueued(ResumeAction.RESUME.wire),
                        // Empty overrides are passed on as none at all.
                        TransitionEffect.ScheduleAttempt(
                            nextAttempt,
                            resumeFromCheckpoint = ctx.hasCheckpoint,
                            export = false,
                            overrides = signal.overrides?.takeIf { !it.isEmpty },
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Only settled jobs, terminal or parked, can be deleted. The state, phase, parked reason and
     * attempt come back unchanged, and because step is not used, no events are emitted. Deleting a
     * job that is already purged is still legal but yields no effects, so a repeated delete purges
     * nothing.
     */
    private fun delete(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition =
        if (!JobSettlement.isSettled(from, ctx.parkedReason?.wire)) {
            illegal(from, signal, "only settled jobs (terminal or parked) can be deleted")
        } else {
            val effects = if (ctx.purged) emptyList() else listOf(TransitionEffect.PurgeRunDir)
            // The job keeps its settled state; only the run directory is purged.
            Transition.Ok(from, ctx.phase, ctx.parkedReason, effects, ctx.attempt)
        }

    // ───────────────────────── building blocks ──────────────────────────

    private fun stopping(from: JobState, ctx: TransitionContext, reason: StopReason, mode: StopMode): Transition.Ok =
        step(
            from, JobState.STOPPING, ctx,
            phase = ctx.phase,
            stopReason = reason,
            stateReason = reason.wire,
            extra = listOf(TransitionEffect.RequestStop(mode, reason)),
        )

    /**
     * Every success path enters FINALIZING with no phase and a Register effect, so registration
     * starts right after the state event.
     */
    private fun finalizing(from: JobState, ctx: TransitionContext): Transition.Ok =
        step(from, JobState.FINALIZING, ctx, extra = listOf(TransitionEffect.Register))

    /**
     * Classify an acknowledged stop by WHY it was requested: the input is the
     * stop reason recorded on the job (USER when none was recorded), never the
     * trainer's message.
     */
    private fun byStopReason(
        from: JobState,
        ctx: TransitionContext,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok =
        when (ctx.stopReason ?: StopReason.USER) {
            StopReason.USER ->
                step(from, JobState.CANCELLED, ctx, stateReason = StopReason.USER.wire, extra = extra)

            StopReason.STALLED ->
                // A stall is a FAILURE and stays one even though the trainer
                // then reports `cancelled`, because the owner did NOT ask to
                // stop.
                failed(
                    from, ctx,
                    FailureCodes.failure("stalled", "the job stopped advancing", ctx.hasCheckpoint),
                    extra = extra,
                )

            // An owner shutdown ends as INTERRUPTED with code owner_shutdown, the state from which
            // resume and autoResume can restart the job.
            StopReason.OWNER_SHUTDOWN ->
                interrupted(
                    from, ctx,
                    FailureCodes.failure("owner_shutdown", "the owner shut down", ctx.hasCheckpoint),
                    extra = extra,
                )
        }

    /**
     * Keeps the current phase so the record shows where the job stopped, and uses the failure code
     * as the state reason.
     */
    private fun failed(
        from: JobState,
        ctx: TransitionContext,
        failure: JobFailure,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok =
        step(
            from, JobState.FAILED, ctx,
            phase = ctx.phase,
            failure = failure,
            stateReason = failure.code,
            extra = extra,
        )

    /**
     * Differs from failed only in the target state. step then treats the failure as retryable when
     * it computes the end event's resumable flag.
     */
    private fun interrupted(
        from: JobState,
        ctx: TransitionContext,
        failure: JobFailure,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok =
        step(
            from, JobState.INTERRUPTED, ctx,
            phase = ctx.phase,
            failure = failure,
            stateReason = failure.code,
            extra = extra,
        )

    /**
     * The shared tail of every legal move: single-shot reopening, the state
     * event, the ONE end event, and effect ordering.
     *
     * Effect order:
     *   1. warnings, 2. the reopen, 3. state_changed, 4. end, 5. the rest.
     * The end comes AFTER the transition, never inferred before it.
     */
    private fun step(
        from: JobState,
        to: JobState,
        ctx: TransitionContext,
        phase: String? = null,
        attempt: Int = ctx.attempt,
        failure: JobFailure? = null,
        stopReason: StopReason? = null,
        parked: ParkedReason? = null,
        reopen: ResumeAction? = null,
        stateReason: String? = null,
        forceStateEvent: Boolean = false,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok {
        // Settlement is judged twice: before the move, with the parked reason on the record, and
        // after it, with the parked reason passed here. A caller that passes none therefore leaves
        // the job unparked.
        val wasSettled = JobSettlement.isSettled(from, ctx.parkedReason?.wire)
        val nowSettled = JobSettlement.isSettled(to, parked?.wire)

        // Warnings are split off so they lead the effect list, while all other extras keep their
        // relative order at the end.
        val head = extra.filterIsInstance<TransitionEffect.EmitWarning>()
        val tail = extra.filterNot { it is TransitionEffect.EmitWarning }

        val effects = buildList<TransitionEffect> {
            addAll(head)

            // Leaving a settled state for an unsettled one needs a reopen action. A missing one
            // throws IllegalArgumentException from requireNotNull.
            if (wasSettled && !nowSettled) {
                add(
                    TransitionEffect.EmitReopened(
                        from,
                        requireNotNull(reopen) { "reopen action missing" },
                        attempt,
                    ),
                )
            }
            // A move that keeps the same state emits no state_changed unless forced, as parking
            // is.
            if (from != to || forceStateEvent) {
                add(TransitionEffect.EmitState(from, to, phase, stateReason))
            }

            // Transitioning into a parked state is itself the settlement.
            if (nowSettled && (!wasSettled || from != to)) {
                // The end event fires on entering settlement. A settled job moving to a different
                // settled state, such as a parked INTERRUPTED job being cancelled, emits it again,
                // but staying settled in one state does not. An INTERRUPTED end without its own
                // failure reuses the record's failure code. The retryable input is always true for
                // INTERRUPTED and is otherwise the new failure's flag, false when there is none.
                add(
                    TransitionEffect.EmitEnd(
                        state = to,
                        attempt = attempt,
                        failure = failure ?: if (to == JobState.INTERRUPTED) currentFailure(ctx) else null,
                        resumable = JobSettlement.isResumable(
                            to,
                            failureRetryable = if (to == JobState.INTERRUPTED) true else failure?.retryable ?: false,
                            hasCheckpoint = ctx.hasCheckpoint,
                        ),
                        willAutoResume = false,
                        parkedReason = parked,
                    ),
                )
            }

            // Remaining extras such as Spawn, Register, PruneAfterSuccess or TreeKill come last,
            // after the end event.
            addAll(tail)
        }

        // Among moves built by step, only stopping passes a stop reason; every other move returns
        // null for it.
        return Transition.Ok(
            to = to,
            phase = phase,
            parkedReason = parked,
            effects = effects,
            attempt = attempt,
            stopReason = stopReason,
            failure = failure,
        )
    }

    /**
     * The failure code to keep on the record when a move into INTERRUPTED does
     * not name one: the point of the state is WHY it was interrupted, so the
     * settlement must not overwrite it with nothing.
     */
    private fun currentFailure(ctx: TransitionContext): JobFailure? =
        ctx.failureCode?.let { FailureCodes.failure(it, hasCheckpoint = ctx.hasCheckpoint) }

    /**
     * Builds the reason from the signal class's simple name, the source state's wire name and an
     * optional detail. A signal class with no simple name is called signal. For example, Cancel in
     * FINALIZING gives "Cancel is not allowed in state ", then FINALIZING's wire name, then ":
     * registration is in progress and cannot be cancelled".
     */
    private fun illegal(from: JobState, signal: JobSignal, detail: String? = null): Transition.Illegal {
        val name = signal::class.simpleName ?: "signal"
        val reason = buildString {
            append(name)
            append(" is not allowed in state ")
            append(from.wire)
            if (detail != null) {
                append(": ")
                append(detail)
            }
        }
        return Transition.Illegal(reason)
    }
}
