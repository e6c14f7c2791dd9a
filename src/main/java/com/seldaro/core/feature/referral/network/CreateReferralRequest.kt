/*
 * Builds the request body for creating a referral under a business's program.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each timestamp default is a separate call evaluated at construction, so createdAt and updatedAt
 * can differ slightly.
 */
@Serializable
data class CreateReferralRequest(
    val businessId: String,
    val programId: String,
    val referrerUserId: String,
    val refereeUserId: String = "",
    val referralCode: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
)
