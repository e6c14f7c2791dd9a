package com.seldaro.core.feature.loyalty.network

import kotlinx.serialization.Serializable

/**
 * Request body that registers a customer against a loyalty program.
 */
@Serializable
data class EnrollCustomerRequest(
    val businessId: String,
    val customerId: String,
    val programId: String,
)
