/*
 * Serializable body naming the wishlist, user and product for an item removal.
 */
package com.seldaro.core.feature.wishlist.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoveWishlistItemRequest(
    val wishlistId: String = "",
    val userId: String = "",
    val productId: String = ""
)
