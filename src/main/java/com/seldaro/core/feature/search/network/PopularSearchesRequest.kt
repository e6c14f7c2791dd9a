/*
 * Serializable request carrying a business id and a result limit that defaults to 10.
 */
package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

@Serializable
data class PopularSearchesRequest(
    val businessId: String,
    val limit: Int = 10,
)
