package com.seldaro.ai.ai

/**
 * A non-text chat attachment — an image, audio clip, video, or a document sent
 * alongside (or instead of) text.
 *
 * @param kind         What this content *is*.
 * @param mediaType    IANA MIME type, e.g. `image/png`, `application/pdf`.
 * @param base64       Base64-encoded bytes when the content is inlined, else null.
 * @param uri          Externally-hosted URL when referenced rather than inlined.
 * @param name         Original filename. Optional.
 */
data class MediaAttachment(
    val kind: MediaKind,
    val mediaType: String,
    val base64: String? = null,
    val uri: String? = null,
    val name: String? = null,
)
