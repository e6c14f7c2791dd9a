package com.seldaro.ai.training

/** One code's display metadata. */
data class FailureCodeInfo(
    val code: String,
    val retry: RetryPolicy,
    val remedy: String,
    val severity: CodeSeverity = CodeSeverity.ERROR,
    val httpStatus: Int? = null,
) {
    /**
     * Retryability for a concrete failure, factoring in whether a checkpoint
     * exists.
     */
    fun retryable(hasCheckpoint: Boolean): Boolean = when (retry) {
        RetryPolicy.YES -> true
        // Retryable only when a checkpoint exists. NOT_APPLICABLE below counts as not retryable,
        // like NO.
        RetryPolicy.WITH_CHECKPOINT -> hasCheckpoint
        RetryPolicy.NO, RetryPolicy.NOT_APPLICABLE -> false
    }
}
