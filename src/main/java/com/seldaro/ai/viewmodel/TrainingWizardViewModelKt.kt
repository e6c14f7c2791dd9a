/*
 * Wraps a block's value or thrown Exception in a Result, rethrowing cancellation so coroutines
 * still stop.
 */
package com.seldaro.ai.viewmodel

import java.util.concurrent.CancellationException

suspend inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
