/*
 * Decoded create-referral reply; defaults let decoding proceed when status, message or payload are
 * absent.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.Referral
import kotlinx.serialization.Serializable

@Serializable
data class CreateReferralResponse(
    val status: String = "",
    val message: String = "",
    val payload: Referral? = null,
)
