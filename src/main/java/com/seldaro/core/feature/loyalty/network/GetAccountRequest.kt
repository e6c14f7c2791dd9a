package com.seldaro.core.feature.loyalty.network

import kotlinx.serialization.Serializable

/**
 * Request body for a customer's loyalty account in a program.
 */
@Serializable
data class GetAccountRequest(
    val businessId: String,
    val customerId: String,
    val programId: String,
)
