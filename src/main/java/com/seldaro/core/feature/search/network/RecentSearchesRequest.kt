/*
 * Serializable request body carrying business and user ids plus a result limit, which defaults to
 * ten.
 */
package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

@Serializable
data class RecentSearchesRequest(
    val businessId: String,
    val userId: String,
    val limit: Int = 10,
)
