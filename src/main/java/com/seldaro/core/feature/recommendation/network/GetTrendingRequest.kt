/*
 * Serializable request holding a business id and a result limit that defaults to 10.
 */
package com.seldaro.core.feature.recommendation.network

import kotlinx.serialization.Serializable

@Serializable
data class GetTrendingRequest(
    val businessId: String,
    val limit: Int = 10
)
