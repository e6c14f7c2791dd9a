package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/** Step-up verification: the one-time password for a step-up challenge. */
@Serializable
data class StepUpVerifyRequest(
    val stepUpId: String,
    val otp: String,
)
