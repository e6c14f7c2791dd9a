package com.seldaro.ai.util

import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// ═══════════════════════════════════════════════════════════════════════════════
// Retry Policy — retry & circuit breaker for suspending operations
//
// Features:
//   ✅ Exponential backoff with jitter
//   ✅ Retry predicate on the thrown error
//   ✅ Result-based variant (success/failure)
//   ✅ Max attempts
//   ✅ Circuit breaker wrapper
//   ✅ Caller-supplied Retry-After delay (e.g. for HTTP 429)
//   ✅ Kotlin coroutine-based — no threads blocked
// ═══════════════════════════════════════════════════════════════════════════════

data class RetryConfig(
    val maxAttempts: Int        = 3,
    val initialDelayMs: Long    = 1_000L,
    val maxDelayMs: Long        = 30_000L,
    val multiplier: Double      = 2.0,
    val jitterFactor: Double    = 0.2,     // ±20% randomness
    val retryOn: (Throwable) -> Boolean = { true }
)

// ── Specific retry predicates ─────────────────────────────────────────────────

fun isTransientError(e: Throwable): Boolean {
    // A null message matches nothing, so the error is not treated as transient.
    val msg = e.message?.lowercase() ?: ""
    // Plain substring checks on the lowercased message. "429" is included, so this predicate also
    // retries rate limits.
    return msg.contains("timeout")
        || msg.contains("timed out")
        || msg.contains("connection refused")
        || msg.contains("connection reset")
        || msg.contains("network")
        || msg.contains("socket")
        || msg.contains("temporarily unavailable")
        || msg.contains("503")
        || msg.contains("502")
        || msg.contains("429")
        || msg.contains("500")
}

fun isRateLimitError(e: Throwable): Boolean {
    val msg = e.message?.lowercase() ?: ""
    return msg.contains("429") || msg.contains("rate limit") || msg.contains("too many requests")
}

fun isAuthError(e: Throwable): Boolean {
    val msg = e.message?.lowercase() ?: ""
    return msg.contains("401") || msg.contains("403")
        || msg.contains("unauthorized") || msg.contains("forbidden")
}

// ── Core retry function ───────────────────────────────────────────────────────

/**
 * Execute [block] with exponential backoff retry on failure.
 *
 * @param config     Retry configuration (max attempts, delays, retry predicate)
 * @param onRetry    Optional callback fired before each retry (attempt, error, delayMs)
 * @param block      The suspending operation to retry
 */
suspend fun <T> retryWithBackoff(
    config: RetryConfig = RetryConfig(),
    onRetry: ((attempt: Int, error: Throwable, delayMs: Long) -> Unit)? = null,
    block: suspend (attempt: Int) -> T
): T {
    var lastError: Throwable? = null

    repeat(config.maxAttempts) { attempt ->
        try {
            // Non-local return from the inline repeat ends the whole function on the first
            // success.
            return block(attempt)
        } catch (e: Throwable) {
            lastError = e

            // The last attempt rethrows at once, so there is never a delay after the final
            // failure.
            if (!config.retryOn(e) || attempt == config.maxAttempts - 1) {
                throw e  // Don't retry — rethrow
            }

            val delayMs = computeDelay(config, attempt)
            // Retries are numbered from 1 here, while block receives the 0-based attempt index.
            onRetry?.invoke(attempt + 1, e, delayMs)
            delay(delayMs)
        }
    }

    // Reached only when maxAttempts <= 0; block is then never called and lastError is still null.
    throw lastError ?: IllegalStateException("Retry failed with no error recorded")
}

/**
 * Retry with a caller-supplied Retry-After delay (e.g. for 429 responses);
 * falls back to exponential backoff when [getRetryAfterMs] returns null.
 */
suspend fun <T> retryWithBackoffAndRetryAfter(
    config: RetryConfig = RetryConfig(),
    getRetryAfterMs: (Throwable) -> Long? = { null },
    onRetry: ((attempt: Int, error: Throwable, delayMs: Long) -> Unit)? = null,
    block: suspend (attempt: Int) -> T
): T {
    var lastError: Throwable? = null

    repeat(config.maxAttempts) { attempt ->
        try {
            return block(attempt)
        } catch (e: Throwable) {
            lastError = e

            if (!config.retryOn(e) || attempt == config.maxAttempts - 1) {
                throw e
            }

            val retryAfter = getRetryAfterMs(e)
            val delayMs = if (retryAfter != null) {
                // A server delay skips jitter and is clamped to 0..maxDelayMs, so negative values
                // mean no wait.
                retryAfter.coerceIn(0, config.maxDelayMs)
            } else {
                computeDelay(config, attempt)
            }

            onRetry?.invoke(attempt + 1, e, delayMs)
            delay(delayMs)
        }
    }

    throw lastError ?: IllegalStateException("Retry failed with no error recorded")
}

// ── Result-based retry (no exceptions) ───────────────────────────────────────

sealed class RetryResult<out T> {
    data class Success<T>(val value: T, val attempts: Int) : RetryResult<T>()
    data class Failure(val error: Throwable, val attempts: Int) : RetryResult<Nothing>()

    /**
     * Also null for a Success whose value is null.
     */
    fun getOrNull(): T? = (this as? Success)?.value
    fun throwOnFailure(): T = when (val r = this) {
        is Success -> r.value
        is Failure -> throw r.error
    }
}

suspend fun <T> retryWithResult(
    config: RetryConfig = RetryConfig(),
    onRetry: ((attempt: Int, error: Throwable, delayMs: Long) -> Unit)? = null,
    block: suspend (attempt: Int) -> T
): RetryResult<T> {
    var lastError: Throwable? = null
    var attempts = 0

    repeat(config.maxAttempts) { attempt ->
        attempts = attempt + 1
        try {
            // attempts is 1-based, so a first-try success reports 1.
            return RetryResult.Success(block(attempt), attempts)
        } catch (e: Throwable) {
            lastError = e
            if (!config.retryOn(e) || attempt == config.maxAttempts - 1) {
                return RetryResult.Failure(e, attempts)
            }
            val delayMs = computeDelay(config, attempt)
            onRetry?.invoke(attempt + 1, e, delayMs)
            delay(delayMs)
        }
    }

    // Only reached when maxAttempts <= 0, giving a Failure with attempts = 0.
    return RetryResult.Failure(lastError ?: IllegalStateException("Retry failed with no error recorded"), attempts)
}

// ── Circuit breaker ──────────────────────────────────────────────────────────

class CircuitOpenException(key: String) : Exception("Circuit breaker is OPEN for: $key. Try again later.")

/**
 * Wrap a suspending operation in a simple circuit breaker.
 * Failures and successes are reported to [CircuitBreakerRegistry] under [key].
 *
 * @param key          Unique key per AI provider or service
 * @param maxFailures  Trip threshold before opening
 * @param resetAfterMs Time window before trying to reclose
 */
suspend fun <T> withCircuitBreaker(
    key: String                = "default",
    maxFailures: Int           = 3,
    resetAfterMs: Long         = 60_000L,
    block: suspend () -> T
): T {
    /**
     * This runs before block; if it throws, block is not called and no failure is recorded.
     */
    CircuitBreakerRegistry.checkAndAllow(key, maxFailures, resetAfterMs)

    return try {
        val result = block()
        CircuitBreakerRegistry.recordSuccess(key)
        result
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // The original error is rethrown after recording, so callers still see it.
        CircuitBreakerRegistry.recordFailure(key, maxFailures, resetAfterMs)
        throw e
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

fun computeDelay(config: RetryConfig, attempt: Int): Long {
    // A zero cap disables waiting entirely, including jitter.
    if (config.maxDelayMs == 0L) return 0L
    // Double math, so a huge power saturates toLong() at Long.MAX_VALUE before the cap. With
    // defaults, attempt 2 gives 1000 * 2^2 = 4000 ms.
    val exp = config.initialDelayMs * config.multiplier.pow(attempt)
    val capped = minOf(exp.toLong(), config.maxDelayMs)
    // Add jitter: ±jitterFactor
    val jitter = (capped * config.jitterFactor * (Random.nextDouble() * 2 - 1)).toLong()
    // Only a jitterFactor above 1 can push the sum below zero; it is clamped to 0.
    return (capped + jitter).coerceAtLeast(0L)
}
