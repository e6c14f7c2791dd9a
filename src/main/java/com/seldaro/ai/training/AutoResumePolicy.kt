package com.seldaro.ai.training

/**
 * Decides whether an ended attempt should auto-resume or be declined with a parked reason.
 */
object AutoResumePolicy {
  fun decide(
    autoResume: Boolean,
    hasCheckpoint: Boolean,
    attempt: Int,
    maxAutoResumes: Int,
    lastAttemptEndCodes: List<String> = emptyList(),
  ): JobSignal {
    // Checks run in order, so a disabled policy or missing checkpoint is reported ahead of
    // exhaustion or repeated resource failures.
    if (!autoResume) return JobSignal.AutoResumeDeclined(ParkedReason.AUTO_RESUME_DISABLED)
    if (!hasCheckpoint) return JobSignal.AutoResumeDeclined(ParkedReason.NO_CHECKPOINT)
    // Allow up to maxAutoResumes resumes.
    if (attempt >= maxAutoResumes + 1) {
      // With maxAutoResumes = 3, attempt 3 still resumes and attempt 4 or higher is declined.
      return JobSignal.AutoResumeDeclined(ParkedReason.AUTO_RESUME_EXHAUSTED)
    }
    // Two resource failures in a row stop auto-resume.
    if (lastAttemptEndCodes.size >= 2 &&
      lastAttemptEndCodes.takeLast(2).all { it in RESOURCE_FAILURE_CODES }
    ) {
      return JobSignal.AutoResumeDeclined(ParkedReason.REPEATED_RESOURCE_FAILURE)
    }
    return JobSignal.AutoResume
  }

  val RESOURCE_FAILURE_CODES = setOf("oom", "killed_by_os", "resource_exhausted")
}
