package com.seldaro.ai.training

import com.seldaro.ai.training.spec.SpecIssue

/** Thrown by controller operations; carries a [FailureCodes] code and a user fix. */
class TrainingException(
    val code: String,
    message: String,
    val hint: String? = FailureCodes.ALL[code]?.remedy,
    val retryable: Boolean = FailureCodes.ALL[code]?.retry == RetryPolicy.YES,
    val issues: List<SpecIssue> = emptyList(),
    val status: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * A null message falls back to the code; unknown codes default to no hint and retryable false.
     */
    fun toFailure(): JobFailure =
        JobFailure(code = code, message = message ?: code, retryable = retryable, hint = hint)
}
