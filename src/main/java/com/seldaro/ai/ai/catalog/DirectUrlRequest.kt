package com.seldaro.ai.ai.catalog

/** A direct-install request parsed out of pasted text. */
data class DirectUrlRequest(
    val url: String,
    /** The hash the user supplied, when they did — they are told to. Lowercase hex. */
    val sha256: String?,
)
