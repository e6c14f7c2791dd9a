package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/** Step-up send wire response. */
@Serializable
data class StepUpSendResponse(
    val stepUpId: String = "",
    val maskedDestination: String = "",
    val expiresAt: Long = 0L,
)
