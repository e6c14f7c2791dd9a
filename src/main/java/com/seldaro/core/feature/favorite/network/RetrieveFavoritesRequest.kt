/*
 * Serializable favorites query: a user, an optional business, and a page number with page size.
 */
package com.seldaro.core.feature.favorite.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveFavoritesRequest(
    val userId: String = "",
    val businessId: String? = null,
    val page: Int = 1,
    val limit: Int = 50
)
