/*
 * Serializable request body with two required string ids; neither field has a default.
 */
package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

@Serializable
data class ClearRecentSearchesRequest(
    val businessId: String,
    val userId: String
)
