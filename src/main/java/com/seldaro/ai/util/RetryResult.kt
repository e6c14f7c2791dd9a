/*
 * Outcome of a retried call: value or last error, plus attempt count.
 */
package com.seldaro.ai.util

sealed class RetryResult<out T> {
    data class Success<T>(val value: T, val attempts: Int) : RetryResult<T>()
    data class Failure(val error: Throwable, val attempts: Int) : RetryResult<Nothing>()
}
