/*
 * Serializable status, message and optional Rating payload; defaults let JSON missing any of these
 * keys still decode.
 */
package com.seldaro.core.feature.rating.network

import com.seldaro.core.feature.rating.model.Rating
import kotlinx.serialization.Serializable

@Serializable
data class CreateRatingResponse(
    val status: String = "",
    val message: String = "",
    val payload: Rating? = null
)
