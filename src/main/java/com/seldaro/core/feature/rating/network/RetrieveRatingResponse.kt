/*
 * Serializable ratings reply; fields missing from the input decode as empty strings or an empty
 * Rating list.
 */
package com.seldaro.core.feature.rating.network

import com.seldaro.core.feature.rating.model.Rating
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRatingResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Rating> = emptyList()
)
