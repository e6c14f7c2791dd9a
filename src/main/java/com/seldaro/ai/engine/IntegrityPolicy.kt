package com.seldaro.ai.engine

/** How strictly an install must be verified against a pinned digest. */
enum class IntegrityPolicy {
    /** The weights must match a pinned SHA-256 before they are promoted. */
    REQUIRED,
}
