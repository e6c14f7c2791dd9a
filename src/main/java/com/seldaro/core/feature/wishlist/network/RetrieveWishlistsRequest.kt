/*
 * Serializable paged query for a user's wishlists, defaulting to page 1 with 50 items.
 */
package com.seldaro.core.feature.wishlist.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWishlistsRequest(
    val userId: String = "",
    val businessId: String? = null,
    val page: Int = 1,
    val limit: Int = 50
)
