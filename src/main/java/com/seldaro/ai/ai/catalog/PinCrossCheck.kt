package com.seldaro.ai.ai.catalog

/**
 * How two independent statements of one file's hash compared.
 */
enum class PinCrossCheck {
    /** Both statements report the same digest. */
    AGREE,

    /** The statements report different digests. */
    DISAGREE,

    /** No independent check was run. */
    UNAVAILABLE,
}
