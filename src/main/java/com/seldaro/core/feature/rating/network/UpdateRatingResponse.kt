/*
 * Decoded reply to a rating update: status, message and optionally the updated rating.
 */
package com.seldaro.core.feature.rating.network

import com.seldaro.core.feature.rating.model.Rating
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a reply missing any key still decodes.
 */
@Serializable
data class UpdateRatingResponse(
    val status: String = "",
    val message: String = "",
    val payload: Rating? = null,
)
