/*
 * Routes Android back events to callers: one overload forwards a plain back press, the other
 * reports predictive-gesture progress and calls onBack only after the progress flow completes.
 */
package com.seldaro.ui.navigation.back

import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.runtime.Composable
import java.util.concurrent.CancellationException

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}

@Composable
fun PlatformBackHandler(
    enabled: Boolean,
    onProgress: (Float) -> Unit,
    onBack: () -> Unit,
) {
    PredictiveBackHandler(enabled = enabled) { progress ->
        try {
            progress.collect { onProgress(it.progress) }
            onBack()
        } catch (_: CancellationException) {
            // Gesture was cancelled: reset the reported progress.
            onProgress(0f)
            // Rethrown so the handler's coroutine still ends as cancelled.
            throw CancellationException()
        }
    }
}
