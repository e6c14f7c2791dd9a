package com.seldaro.core.error

/**
 * The request never reached the server, or the connection dropped before a response.
 * Most fix paths are: check connectivity, retry with backoff.
 */
public class TransientNetworkException(
    message: String? = null,
    cause: Throwable? = null,
) : TransientException(message, cause)
