/*
 * Retry tuning: attempt cap, delay bounds, growth multiplier, jitter fraction and a predicate
 * deciding which throwables retry.
 */
package com.seldaro.ai.util

data class RetryConfig(
    val maxAttempts: Int = 3,
    val initialDelayMs: Long = 1000,
    val maxDelayMs: Long = 30000,
    val multiplier: Double = 2.0,
    val jitterFactor: Double = 0.1,
    val retryOn: (Throwable) -> Boolean = { true }
)
