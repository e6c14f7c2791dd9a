/*
 * Serializable envelope pairing a status and message with plan data.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

/**
 * payload stays null when absent.
 */
@Serializable
data class PlanResponse(
    val status: String = "",
    val message: String = "",
    val payload: PlanPayload? = null
)
