/*
 * Serializable reply envelope carrying status, message and the updated ReferralProgram; a missing
 * payload decodes to null, so callers must handle its absence.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.ReferralProgram
import kotlinx.serialization.Serializable

@Serializable
data class UpdateReferralProgramResponse(
   val status: String = "",
   val message: String = "",
   val payload: ReferralProgram? = null
)
