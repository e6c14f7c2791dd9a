/*
 * Serializable request body that names the favorite to delete, by its id, for a given user.
 */
package com.seldaro.core.feature.favorite.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteFavoriteRequest(
    val id: String = "",
    val userId: String = ""
)
