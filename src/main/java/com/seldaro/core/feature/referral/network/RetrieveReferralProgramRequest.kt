/*
 * Paged referral-program query for one business, defaulting to page 0 and limit 50.
 */
package com.seldaro.core.feature.referral.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveReferralProgramRequest(
    val businessId: String,
    val page: Int = 0,
    val limit: Int = 50,
)
