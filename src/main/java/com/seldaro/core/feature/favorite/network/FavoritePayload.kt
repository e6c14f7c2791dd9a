/*
 * Holds the favorites part of a decoded network reply; any key missing from the JSON falls back to
 * its default, such as page 1 and limit 50.
 */
package com.seldaro.core.feature.favorite.network

import com.seldaro.core.feature.favorite.model.Favorite
import kotlinx.serialization.Serializable

@Serializable
internal data class FavoritePayload(
    val favorites: List<Favorite> = emptyList(),
    val favorite: Favorite? = null,
    val total: Long = 0,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false,
)
