package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ParkedReason
import com.seldaro.ai.training.ResumeFidelity
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The job action availability rules shown in the UI.
 */
internal object JobActions {
  /** Cancel applies while no terminal state exists (queued → interrupted all allow a stop). */
  fun canCancel(job: TrainingJobSummary): Boolean =
    job.state == JobState.QUEUED || job.state == JobState.STARTING ||
      job.state == JobState.RUNNING || job.state == JobState.STOPPING ||
      job.state == JobState.INTERRUPTED

  /** Resume applies to interrupted jobs, or to cancelled / failed training jobs that are resumable. */
  fun canResume(job: TrainingJobSummary): Boolean = when (job.state) {
    // An interrupted job resumes whatever its kind or resumable flag.
    JobState.INTERRUPTED -> true
    JobState.CANCELLED, JobState.FAILED ->
      job.kind == JobKind.TRAIN && job.resumable
    else -> false
  }

  /**
   * The prefilled smaller-batch action for an OOM-family failure, or for a job parked after
   * repeated resource failures: half the resolved per-device batch with gradient accumulation
   * doubled (capped at 1024) — the same effective batch. Null when the job is not resumable,
   * its resolved config is gone, or the batch is odd or already 1.
   */
  fun smallerBatchResume(job: TrainingJobSummary, resolved: JsonObject?): ResumeOverrides? {
    // The parked reason only counts while the job is INTERRUPTED.
    val oomFamily = job.failure?.code == "oom" || job.failure?.code == "resource_exhausted" ||
      job.failure?.code == "killed_by_os" ||
      (job.state == JobState.INTERRUPTED && job.parkedReason == ParkedReason.REPEATED_RESOURCE_FAILURE.wire)
    // Without this, a failed non-training job could get an override it can never use.
    if (!oomFamily || !canResume(job)) return null
    val hp = resolved?.get("hyperparameters") as? JsonObject ?: return null
    // Both 8 and "8" parse. A non-integer such as 8.5 gives null.
    val batch = (hp["per_device_batch_size"] as? JsonPrimitive)
      ?.content?.toIntOrNull() ?: return null
    val accumulation = (hp["gradient_accumulation_steps"] as? JsonPrimitive)
      ?.content?.toIntOrNull() ?: 1
    // Batch 8 with accumulation 4 becomes 4 with 8, an effective 32 either way. An odd batch
    // cannot halve evenly.
    if (batch < 2 || batch % 2 != 0) return null
    val nextAccumulation = accumulation * 2
    // 512 doubles to 1024 and is allowed. 1024 would reach 2048 and is refused.
    if (nextAccumulation > 1024) return null
    return ResumeOverrides(perDeviceBatchSize = batch / 2, gradientAccumulationSteps = nextAccumulation)
  }

  /** Export retry applies only to failed jobs with a retryable export failure. */
  fun canRetryExport(job: TrainingJobSummary): Boolean =
    job.state == JobState.FAILED && FailureCodes.isExportRetryable(job.failure?.code)

  /** Registration retry applies on a failed registration. */
  fun canRetryRegistration(job: TrainingJobSummary): Boolean =
    job.state == JobState.FAILED && job.failure?.code == "register_failed"

  /**
   * Only settled jobs can be deleted.
   */
  fun canDelete(job: TrainingJobSummary): Boolean = job.settled

  /** Human resume-fidelity label for the job row. */
  fun resumeLabel(job: TrainingJobSummary): String = when (job.resumeFidelity) {
    // A known fidelity wins over the resumable flag. Only an unknown one falls back to it.
    ResumeFidelity.EXACT -> "Resume (exact)"
    ResumeFidelity.WARM_START -> "Resume (warm start)"
    ResumeFidelity.WEIGHTS_ONLY -> "Resume (weights only)"
    else -> if (job.resumable) "Resume" else "Resume (from start — no checkpoint)"
  }
}
