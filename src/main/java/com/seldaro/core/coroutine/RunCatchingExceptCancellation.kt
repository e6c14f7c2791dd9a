package com.seldaro.core.coroutine

import java.util.concurrent.CancellationException

/**
 * Mirrors [kotlin.runCatching] but rethrows [CancellationException] so coroutine cancellation propagates.
 */
fun <T> runCatchingExceptCancellation(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Must come before the Throwable catch, or cancellation would be wrapped as a failure.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
