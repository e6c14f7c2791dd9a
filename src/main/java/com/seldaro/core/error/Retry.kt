package com.seldaro.core.error

import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Runs [block] and retries on [TransientException] or transient [SeldaroApiException]
 * with exponential backoff + jitter. Non-transient errors (validation, batch policy,
 * signature, etc.) propagate immediately, unchanged.
 *
 * The backoff is `min(maxDelayMs, baseDelayMs * 2^attempt) + jitter(0..baseDelayMs)`.
 *
 * **Idempotency note.** Only safe for operations that can be repeated without a
 * duplicate side effect. Re-running a non-idempotent call can produce a duplicate
 * side effect — don't wrap those.
 *
 * @param maxAttempts Total attempts, including the first. Must be > 0.
 * @param baseDelayMs Base delay for the exponential backoff. Must be > 0.
 * @param maxDelayMs Cap on the exponential delay before jitter.
 * @throws CancellationException if the coroutine is cancelled mid-wait.
 */
public suspend inline fun <T> retryTransient(
    maxAttempts: Int = 3,
    baseDelayMs: Long = 200,
    maxDelayMs: Long = 30_000,
    block: (attempt: Int) -> T,
): T {
    // The allowed jitter range is 0 up to baseDelayMs, so baseDelayMs must be positive or
    // Random.nextLong throws.
    require(maxAttempts > 0) { "maxAttempts must be > 0" }
    require(baseDelayMs > 0) { "baseDelayMs must be > 0" }

    var lastError: Throwable? = null
    for (attempt in 0 until maxAttempts) {
        try {
            // The attempt number passed to block starts at 0.
            return block(attempt)
        } catch (e: TransientException) {
            lastError = e
        } catch (e: SeldaroApiException) {
            // Non-transient API errors are rethrown unchanged on the first failure.
            if (!e.isTransient) throw e
            lastError = e
        }

        // No delay after the last attempt; the loop ends and the error is thrown.
        if (attempt == maxAttempts - 1) break

        // With the defaults, attempts 0, 1 and 2 wait 200, 400 and 800 ms before jitter.
        val exp = (baseDelayMs shl attempt).coerceAtMost(maxDelayMs)
        val jitter = Random.nextLong(0, baseDelayMs)
        delay(exp + jitter)
    }
    // maxAttempts > 0 means at least one attempt failed, so lastError is set.
    throw lastError
        ?: error("retry exhausted without an error — should be unreachable")
}

/**
 * Convenience wrapper that returns a [Result] instead of throwing. Non-transient errors
 * still wrap into [Result.failure].
 *
 * Cancellation is propagated, not encoded as a failure.
 */
public suspend inline fun <T> retryTransientCatching(
    maxAttempts: Int = 3,
    baseDelayMs: Long = 200,
    maxDelayMs: Long = 30_000,
    block: (attempt: Int) -> T,
): Result<T> = try {
    Result.success(retryTransient(maxAttempts, baseDelayMs, maxDelayMs, block))
} catch (e: CancellationException) {
    // Cancellation from delay is rethrown rather than turned into a failure result.
    throw e
} catch (e: Throwable) {
    // A failed require check also ends up here as a failure.
    Result.failure(e)
}
