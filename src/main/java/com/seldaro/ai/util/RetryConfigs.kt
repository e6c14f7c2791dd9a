/*
 * Named RetryConfig presets; unset fields keep the RetryConfig defaults, so aggressive retries on
 * any throwable.
 */
package com.seldaro.ai.util

// Alternate retry presets.
object RetryConfigs {
    /**
     * Retries only throwables for which isTransientError returns true.
     */
    val network = RetryConfig(
        maxAttempts = 3,
        initialDelayMs = 1000,
        maxDelayMs = 10000,
        retryOn = ::isTransientError
    )

    val aggressive = RetryConfig(
        maxAttempts = 5,
        initialDelayMs = 500,
        maxDelayMs = 30000
    )

    val none = RetryConfig(
        maxAttempts = 1
    )
}
