/*
 * Serializable request body for updating a wishlist, with name and visibility nullable and
 * defaulting to null.
 */
package com.seldaro.core.feature.wishlist.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateWishlistRequest(
    val id: String = "",
    val userId: String = "",
    val name: String? = null,
    val isPublic: Boolean? = null,
)
