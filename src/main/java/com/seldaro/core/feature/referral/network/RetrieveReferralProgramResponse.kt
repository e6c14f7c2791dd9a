/*
 * Carries the reply to a referral program lookup; defaults let a body missing status, message or
 * payload still decode, leaving an empty list.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.ReferralProgram
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveReferralProgramResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ReferralProgram> = emptyList(),
)
