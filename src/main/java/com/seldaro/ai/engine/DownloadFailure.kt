package com.seldaro.ai.engine

/** Categories of model download failure. */
public enum class DownloadFailure {
    /**
     * Reordering these entries changes each value's ordinal.
     */
    Transport,

    HttpStatus,

    Integrity,

    Unsupported,

    RateLimited,
}
