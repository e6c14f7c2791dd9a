/*
 * Serializable payload asking for one customer's history within a business, optionally filtered by
 * program and type, and paged.
 */
package com.seldaro.core.feature.loyalty.network

import kotlinx.serialization.Serializable

@Serializable
data class GetHistoryRequest(
    val businessId: String,
    val customerId: String,
    val programId: String? = null,
    val type: String? = null,
    val page: Int? = null,
    val limit: Int? = null,
)
