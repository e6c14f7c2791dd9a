package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Step-up send wire request. Carries no destination, only the gathering and
 * the action being authorized.
 */
@Serializable
data class StepUpSendRequest(val gatheringId: String, val action: String)
