/*
 * Serializable body carrying the business, the referral code, and the referee user's identifier.
 */
package com.seldaro.core.feature.referral.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ApplyReferralCodeRequest(
    val businessId: String,
    val referralCode: String,
    val refereeUserId: String
)
