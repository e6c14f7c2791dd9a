/*
 * Drives JobStateMachine.transition directly. Each call takes the current JobState, a JobSignal
 * and a TransitionContext, and returns either Transition.Ok or Transition.Illegal. Ok carries the
 * target state, effects, attempt, failure, phase and parked reason. The cases cover cancel, stop
 * acknowledgement, resume, export retry, parking and an owner shutdown.
 */
package com.seldaro.ai.training

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JobStateMachineTest {

    /**
     * Casts to Ok, so an Illegal result fails the test with a ClassCastException.
     */
    private fun ok(t: Transition) = t as Transition.Ok

    @Test
    fun `cancel stops a running job and is refused while registering`() {
        // An immediate cancel of a running job moves it to STOPPING and requests a stop with
        // reason USER.
        val stop = ok(JobStateMachine.transition(JobState.RUNNING, JobSignal.Cancel(StopMode.NOW), TransitionContext()))
        assertEquals(JobState.STOPPING, stop.to)
        assertTrue(TransitionEffect.RequestStop(StopMode.NOW, StopReason.USER) in stop.effects)
        // A job in FINALIZING refuses cancel outright.
        assertTrue(JobStateMachine.transition(JobState.FINALIZING, JobSignal.Cancel(), TransitionContext()) is Transition.Illegal)
        // A job that is still QUEUED needs no stop request and goes straight to CANCELLED.
        assertEquals(JobState.CANCELLED, ok(JobStateMachine.transition(JobState.QUEUED, JobSignal.Cancel(), TransitionContext())).to)
    }

    @Test
    fun `an acknowledged stop is classified by why it was asked for`() {
        val done = JobSignal.Done(DoneStatus.CANCELLED)
        // The same CANCELLED acknowledgement becomes FAILED with code stalled when the context
        // says the stop was requested because of a stall.
        val stalled = ok(JobStateMachine.transition(JobState.STOPPING, done, TransitionContext(stopReason = StopReason.STALLED)))
        assertEquals(JobState.FAILED, stalled.to)
        assertEquals("stalled", stalled.failure?.code)
        // With the default context the stop counts as the user's, so the job ends CANCELLED and
        // emits an end event.
        val user = ok(JobStateMachine.transition(JobState.STOPPING, done, TransitionContext()))
        assertEquals(JobState.CANCELLED, user.to)
        assertTrue(user.effects.any { it is TransitionEffect.EmitEnd })
    }

    @Test
    fun `resume needs a retryable failure with a checkpoint and reopens the job`() {
        // Resume from FAILED is illegal here despite the checkpoint, because the failure is not
        // retryable.
        val notRetryable = TransitionContext(attempt = 2, hasCheckpoint = true, failureCode = "x", failureRetryable = false)
        assertTrue(JobStateMachine.transition(JobState.FAILED, JobSignal.Resume(), notRetryable) is Transition.Illegal)

        val overrides = ResumeOverrides(perDeviceBatchSize = 1)
        // The attempt goes from 2 to 3, and the reopened event comes first among the effects,
        // ahead of the scheduled attempt.
        val resumed = ok(JobStateMachine.transition(JobState.FAILED, JobSignal.Resume(overrides), notRetryable.copy(failureRetryable = true)))
        assertEquals(JobState.QUEUED, resumed.to)
        assertEquals(3, resumed.attempt)
        assertTrue(resumed.effects.first() is TransitionEffect.EmitReopened)
        // The scheduled attempt resumes from the checkpoint and carries the overrides that were
        // passed to Resume.
        assertTrue(TransitionEffect.ScheduleAttempt(3, resumeFromCheckpoint = true, export = false, overrides = overrides) in resumed.effects)
    }

    @Test
    fun `retry export is only for export failures and schedules an export attempt`() {
        val ctx = TransitionContext(failureCode = "export_failed")
        val retried = JobStateMachine.transition(JobState.FAILED, JobSignal.RetryExport, ctx)
        // From the default context the export attempt is numbered 2, with no checkpoint resume and
        // no overrides.
        assertTrue(TransitionEffect.ScheduleAttempt(2, resumeFromCheckpoint = false, export = true, overrides = null) in ok(retried).effects)
        // Any other failure code, here oom, makes RetryExport illegal.
        assertTrue(JobStateMachine.transition(JobState.FAILED, JobSignal.RetryExport, ctx.copy(failureCode = "oom")) is Transition.Illegal)
    }

    @Test
    fun `parking an interrupted job keeps the phase it was in`() {
        val ctx = TransitionContext(phase = "train")
        val parked = ok(JobStateMachine.transition(JobState.INTERRUPTED, JobSignal.AutoResumeDeclined(ParkedReason.NO_CHECKPOINT), ctx))
        // Declining auto-resume keeps the phase from the context and records the reason the job
        // was parked.
        assertEquals("train" to ParkedReason.NO_CHECKPOINT, parked.phase to parked.parkedReason)
    }

    @Test
    fun `a run cancelled by the owner shutting down is interrupted and resumes`() {
        val ctx = TransitionContext(phase = "train", hasCheckpoint = true)
        // A CANCELLED done signal with detail owner_shutdown leads a running job to INTERRUPTED
        // rather than CANCELLED.
        val done = ok(JobStateMachine.transition(JobState.RUNNING, JobSignal.Done(DoneStatus.CANCELLED, "owner_shutdown"), ctx))
        assertEquals(JobState.INTERRUPTED, done.to)
        // AutoResume on the interrupted job, with a checkpoint in the context, puts it back in the
        // queue.
        assertEquals(JobState.QUEUED, ok(JobStateMachine.transition(done.to, JobSignal.AutoResume, ctx)).to)
    }
}
