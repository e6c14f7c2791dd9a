/*
 * Ready-made RetryConfig values, from quick short-capped retries to a single attempt; omitted
 * fields, including jitter and retryOn, keep RetryConfig defaults.
 */
package com.seldaro.ai.util

// Convenience retry presets.
object RetryPresets {
    val FAST = RetryConfig(maxAttempts = 3, initialDelayMs = 500, maxDelayMs = 2000, multiplier = 1.5)
    val STANDARD = RetryConfig()  // All defaults
    val AGGRESSIVE = RetryConfig(maxAttempts = 5, initialDelayMs = 500, maxDelayMs = 60000, multiplier = 2.0)
    /**
     * Initial and maximum delay are both zero, so no wait is configured between attempts.
     */
    val ONCE = RetryConfig(maxAttempts = 2, initialDelayMs = 0, maxDelayMs = 0, multiplier = 1.0)
    val NONE = RetryConfig(maxAttempts = 1, initialDelayMs = 0, maxDelayMs = 0)
}
