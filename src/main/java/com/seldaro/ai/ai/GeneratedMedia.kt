package com.seldaro.ai.ai

/**
 * Generated media emitted alongside (or instead of) text.
 */
data class GeneratedMedia(
    val kind: MediaKind,
    /** MIME type, e.g. "image/png". */
    val mediaType: String,
    /** Base64-encoded data, if any. */
    val base64: String? = null,
    /** URL to fetch the media, if any. */
    val url: String? = null,
)
