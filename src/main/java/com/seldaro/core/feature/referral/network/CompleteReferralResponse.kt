/*
 * Serializable reply that carries a status, a message and an optional Referral payload.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.Referral
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent, leaving the strings empty and the payload
 * null.
 */
@Serializable
data class CompleteReferralResponse(
    val status: String = "",
    val message: String = "",
    val payload: Referral? = null
)
