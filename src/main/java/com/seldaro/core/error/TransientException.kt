package com.seldaro.core.error

/**
 * Marker for errors that are safe to retry without consumer-level reasoning about
 * batch semantics.
 *
 * The retry helper treats these like transient server errors: backoff + jitter, retry,
 * throw on exhaustion.
 */
public abstract class TransientException(
    message: String? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
