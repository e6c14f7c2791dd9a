/*
 * Serializable referral-code result; each field has a default, so missing keys give empty strings
 * or a null Referral.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.Referral
import kotlinx.serialization.Serializable

@Serializable
internal data class ApplyReferralCodeResponse(
    val status: String = "",
    val message: String = "",
    val payload: Referral? = null
)
