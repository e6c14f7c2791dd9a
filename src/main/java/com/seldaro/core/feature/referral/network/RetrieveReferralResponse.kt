/*
 * Serializable reply envelope holding status, message and a list of Referral records; absent
 * fields decode to empty strings and an empty list.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.Referral
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveReferralResponse(
   val status: String = "",
   val message: String = "",
   val payload: List<Referral> = listOf()
)
