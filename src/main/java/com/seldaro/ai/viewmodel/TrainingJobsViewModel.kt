package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainingException

/** Stable code for a throwable that isn't a classified [TrainingException]. */
const val UNEXPECTED_ERROR = "unexpected_error"

/** The throwable as a [JobFailure]; classified training errors keep their own. */
fun failureOf(e: Throwable): JobFailure {
    if (e is TrainingException) return e.toFailure()
    // Falls back to the class name, then a fixed text, because the message can be null and
    // anonymous classes have no simple name.
    val detail = e.message ?: e::class.simpleName ?: "unexpected error"
    return JobFailure(
        code = UNEXPECTED_ERROR,
        detail = detail,
        retryable = true,
        suggestedFix = "Try again; if it keeps failing, the app log (Logs & Diagnostics) has the details.",
    )
}
