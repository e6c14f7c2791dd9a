package com.seldaro.ai.ai

/**
 * An image given as its MIME type ([mediaType]) and its data encoded as
 * base64 ([base64]).
 */
data class ImageContent(
    val mediaType: String,
    val base64: String,
)
