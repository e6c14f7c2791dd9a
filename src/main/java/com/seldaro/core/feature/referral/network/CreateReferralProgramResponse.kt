/*
 * Models the reply to creating a referral program; its defaults let a reply missing any field
 * still deserialize.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.ReferralProgram
import kotlinx.serialization.Serializable

@Serializable
data class CreateReferralProgramResponse(
    val status: String = "",
    val message: String = "",
    val payload: ReferralProgram? = null
)
