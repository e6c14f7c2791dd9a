/*
 * Serializable status and message with no payload; either key may be absent when decoding.
 */
package com.seldaro.core.feature.rating.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteRatingResponse(
    val status: String = "",
    val message: String = ""
)
