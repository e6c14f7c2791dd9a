/*
 * Serializable pair of a wishlist id and a user id; both default to empty strings.
 */
package com.seldaro.core.feature.wishlist.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWishlistRequest(
    val id: String = "",
    val userId: String = ""
)
