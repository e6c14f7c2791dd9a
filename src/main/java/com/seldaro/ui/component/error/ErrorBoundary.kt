package com.seldaro.ui.component.error

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Renders [content] and hands it an `onError` callback. Once an error is
 * reported through that callback, [fallback] is rendered in its place with the
 * error and a retry action; retrying clears the error and composes [content]
 * again from scratch.
 *
 * Usage:
 *
 * ```
 * ErrorBoundary(
 *     fallback = { err, retry -> ErrorScreen(message = err.message, onRetry = retry) }
 * ) { onError ->
 *     MyScreen(onError = onError)
 * }
 * ```
 */
@Composable
fun ErrorBoundary(
    fallback: @Composable (Throwable, () -> Unit) -> Unit = { _, _ -> },
    content: @Composable (onError: (Throwable) -> Unit) -> Unit,
) {
    val error = remember { mutableStateOf<Throwable?>(null) }
    val retryCounter = remember { mutableIntStateOf(0) }

    error.value?.let { e ->
        fallback(e) {
            error.value = null
            retryCounter.intValue++  // recompose content fresh
        }
        // While an error is held, content is not composed at all; only fallback shows.
        return
    }

    // Changing this key drops everything content remembered, so a retry starts from initial state
    // rather than the state that failed.
    androidx.compose.runtime.key(retryCounter.intValue) {
        content { throwable -> error.value = throwable }
    }
}
