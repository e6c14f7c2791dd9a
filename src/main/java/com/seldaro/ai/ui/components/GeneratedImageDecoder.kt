/*
 * Turns a Base64 string into an ImageBitmap and returns null instead of throwing if either the
 * Base64 decoding or the image parsing fails.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
internal fun decodeGeneratedImage(encoded: String): ImageBitmap? = runCatching {
    Base64.decode(encoded).decodeToImageBitmap()
}.getOrNull()
