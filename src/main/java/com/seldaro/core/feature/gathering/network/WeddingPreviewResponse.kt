/*
 * Serializable reply envelope; missing keys decode to empty strings and a null payload.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class WeddingPreviewResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: WeddingPreview? = null
)
