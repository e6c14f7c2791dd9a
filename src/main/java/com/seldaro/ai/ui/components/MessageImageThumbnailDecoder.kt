package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** Decode a Base64-encoded message-attached thumbnail into a renderable
 * `ImageBitmap`. Errors are swallowed and yield `null`, same convention
 * as [decodeGeneratedImage]. */
@OptIn(ExperimentalEncodingApi::class)
internal fun decodeMessageImageThumbnail(encoded: String): ImageBitmap? = runCatching {
    // The standard Base64 alphabet is used, so URL-safe input fails and returns null.
    Base64.decode(encoded).decodeToImageBitmap()
}.getOrNull()
