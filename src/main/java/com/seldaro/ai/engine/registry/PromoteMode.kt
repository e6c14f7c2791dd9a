package com.seldaro.ai.engine.registry

/**
 * Whether a promoted artifact is copied, or hard-linked with a copy as fallback.
 */
enum class PromoteMode {
    COPY,
    /**
     * A hard link shares the source file's storage instead of duplicating the bytes.
     */
    HARDLINK_OR_COPY,
}
