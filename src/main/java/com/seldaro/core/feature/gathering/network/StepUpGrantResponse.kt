package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Step-up grant wire response carrying the step-up token, its scope and expiry.
 */
@Serializable
data class StepUpGrantResponse(
    val stepUpToken: String = "",
    val scope: String = "",
    val expiresAt: Long = 0L,
)
