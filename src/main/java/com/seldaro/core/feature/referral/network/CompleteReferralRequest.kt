/*
 * Serializable request body that pairs a referral id with a business id and an order id.
 */
package com.seldaro.core.feature.referral.network

import kotlinx.serialization.Serializable

@Serializable
data class CompleteReferralRequest(
    val id: String,
    val businessId: String,
    val orderId: String
)
