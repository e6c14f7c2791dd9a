/*
 * Wraps a favorites reply with status and message text, and a payload left null when the JSON has
 * none.
 */
package com.seldaro.core.feature.favorite.network

import kotlinx.serialization.Serializable

@Serializable
internal data class FavoriteResponse(
    val status: String = "",
    val message: String = "",
    val payload: FavoritePayload? = null,
)
