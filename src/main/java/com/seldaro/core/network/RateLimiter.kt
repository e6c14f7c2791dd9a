package com.seldaro.core.network

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.time.TimeSource

/**
 * Token bucket rate limiter.
 *
 * @param maxTokens Maximum burst size
 * @param refillRatePerSecond Tokens added per second
 */
class RateLimiter(
    private val maxTokens: Int = 10,
    private val refillRatePerSecond: Double = 5.0,
) {
    private val mutex = Mutex()
    /**
     * Starts full, allowing an initial burst of maxTokens.
     */
    private var tokens = maxTokens.toDouble()
    private var lastRefillMark = TimeSource.Monotonic.markNow()

    /** Acquire a token, suspending until one is available. */
    suspend fun acquire() {
        while (true) {
            // A cancelled caller stops here without taking a token.
            currentCoroutineContext().ensureActive()
            // Gives the wait in ms: 0.4 tokens at 5/s leaves 0.6 short, so 120 ms; never below 1
            // ms.
            val waitMs = mutex.withLock {
                refill()
                if (tokens >= 1.0) {
                    tokens -= 1.0
                    // Leaves acquire directly; withLock still releases the mutex.
                    return
                }
                // Wait for next token — calculate delay
                val deficit = 1.0 - tokens
                (deficit / refillRatePerSecond * 1000).toLong().coerceAtLeast(1)
            }
            // The lock is released while waiting so other coroutines can proceed
            delay(waitMs)
        }
    }

    /** Try to acquire without suspending. Returns true if a token was acquired. */
    suspend fun tryAcquire(): Boolean = mutex.withLock {
        refill()
        if (tokens >= 1.0) {
            tokens -= 1.0
            true
        } else {
            false
        }
    }

    private fun refill() {
        val now = lastRefillMark.elapsedNow()
        val elapsedMs = now.inWholeNanoseconds / 1_000_000.0
        // E.g. 300 ms at 5/s adds 1.5 tokens, capped at maxTokens.
        val newTokens = elapsedMs * refillRatePerSecond / 1000.0
        tokens = (tokens + newTokens).coerceAtMost(maxTokens.toDouble())
        lastRefillMark = TimeSource.Monotonic.markNow()
    }
}
