package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError

/** True when this error is an [ApiError.Auth] asking for a step-up verification. */
fun Throwable.isStepUpRequired(): Boolean {
    val auth = this as? ApiError.Auth ?: return false
    // Matches on the code or the message text, so either one suffices.
    return auth.code == "auth.step_up_required" || auth.message.contains("auth.step_up_required")
}
