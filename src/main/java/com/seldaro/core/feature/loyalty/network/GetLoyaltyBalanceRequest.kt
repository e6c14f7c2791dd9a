/*
 * Serializable payload asking for a balance; business, customer and program identifiers are all
 * required.
 */
package com.seldaro.core.feature.loyalty.network

import kotlinx.serialization.Serializable

@Serializable
data class GetLoyaltyBalanceRequest(
    val businessId: String,
    val customerId: String,
    val programId: String,
)
