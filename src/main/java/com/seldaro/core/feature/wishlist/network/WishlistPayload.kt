/*
 * Serializable response carrying a list of wishlists, an optional single wishlist, and paging
 * fields.
 */
package com.seldaro.core.feature.wishlist.network

import com.seldaro.core.feature.wishlist.model.Wishlist
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys, falling back to page 1, limit 50,
 * total 0.
 */
@Serializable
data class WishlistPayload(
    val wishlists: List<Wishlist> = emptyList(),
    val wishlist: Wishlist? = null,
    val total: Long = 0L,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false,
)
