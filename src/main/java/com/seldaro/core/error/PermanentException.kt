package com.seldaro.core.error

/**
 * A failure that retrying cannot fix, such as an auth failure, a forbidden request or a
 * validation rejection.
 *
 * @param message optional human-readable detail (safe to show / debug log).
 * @param cause the underlying parse / HTTP exception.
 */
abstract class PermanentException(
    message: String? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
