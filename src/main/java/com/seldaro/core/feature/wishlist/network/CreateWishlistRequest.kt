/*
 * Serializable data for creating a wishlist; unset fields default to empty ids, the name "My
 * Wishlist" and private.
 */
package com.seldaro.core.feature.wishlist.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateWishlistRequest(
    val userId: String = "",
    val businessId: String = "",
    val name: String = "My Wishlist",
    val isPublic: Boolean = false
)
