/*
 * Serializable id and businessId pair; defaults let either key be omitted when decoding.
 */
package com.seldaro.core.feature.rating.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteRatingRequest(
    val id: String = "",
    val businessId: String = ""
)
