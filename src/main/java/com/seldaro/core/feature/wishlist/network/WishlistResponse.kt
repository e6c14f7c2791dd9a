package com.seldaro.core.feature.wishlist.network

import kotlinx.serialization.Serializable

/** Status and message envelope around an optional wishlist payload. */
@Serializable
data class WishlistResponse(
    val status: String = "",
    val message: String = "",
    val payload: WishlistPayload? = null,
)
