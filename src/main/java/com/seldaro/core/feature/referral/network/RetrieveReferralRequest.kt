/*
 * Serializable request body where only businessId is required; paging defaults to page 0 with up
 * to 50 items.
 */
package com.seldaro.core.feature.referral.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveReferralRequest(
    val businessId: String,
    val userId: String = "",
    val programId: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
