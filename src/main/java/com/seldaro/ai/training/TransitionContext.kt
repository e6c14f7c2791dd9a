package com.seldaro.ai.training

/** What the rules need to know before pronouncing on the attempt. */
data class TransitionContext(
    val kind: JobKind = JobKind.TRAIN,
    val attempt: Int = 1,
    val phase: String? = null,
    val stopReason: StopReason? = null,
    val hasCheckpoint: Boolean = false,
    val failureCode: String? = null,
    val failureRetryable: Boolean = false,
    val parkedReason: ParkedReason? = null,
    val purged: Boolean = false,
    val longLivedOwner: Boolean = true,
)
