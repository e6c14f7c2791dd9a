package com.seldaro.ai.platform

import com.seldaro.ai.ai.MediaKind

/**
 * A piece of media the user picked: raw [bytes], their [mediaType], a [kind], and an
 * optional original [name].
 */
class PickedMedia(
    val kind: MediaKind,
    val bytes: ByteArray,
    val mediaType: String,
    val name: String? = null,
)
