/*
 * Provides loading indicators built on Compose. The full-screen loader draws a translucent scrim,
 * swallows pointer input and pulses a progress spinner. A wrapper shows that loader only while an
 * `AppViewModel`'s `isLoading` flow is true. A lighter inline variant has no scrim and no input
 * blocking, and it uses the same test tag and content description.
 */
package com.seldaro.ui.component.feedback

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.seldaro.core.app.AppViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Loading indicator with scrim (blocks touches).
 *
 * Tokens: color bg scrim, spacing.
 */
@Composable
fun SeldaroLoader(modifier: Modifier = Modifier, scrimAlpha: Float = 0.3f) {
    val colors = SeldaroDesignSystem.colors
    // In a light theme the scrim alpha is scaled by 0.8, so the default 0.3 becomes 0.24; in a
    // dark theme it stays at 0.3.
    val scrim = if (colors.isDark) PrimitiveTokens.black.copy(alpha = scrimAlpha)
    else PrimitiveTokens.black.copy(alpha = scrimAlpha * 0.8f)

    // Pulse animation for loader
    val infiniteTransition = rememberInfiniteTransition(label = "loader_pulse")
    // Alpha runs linearly from 0.6 to 1.0 over 800 ms and then reverses, so one full pulse takes
    // 1600 ms; it fades only the spinner, not the scrim.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "loader_alpha",
    )

    // `fillMaxSize` makes the scrim and its touch handler cover the whole area the parent gives
    // it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(scrim)
            .pointerInput(Unit) {
                // Block all touches
                awaitPointerEventScope {
                    // The loop never exits on its own; it is cancelled when the loader leaves
                    // composition. Because the key is `Unit`, recomposition does not restart it.
                    while (true) {
                        val event = awaitPointerEvent()
                        // Consuming every change makes gesture handlers that check consumption
                        // ignore these touches.
                        event.changes.forEach { it.consume() }
                    }
                }
            }
            .testTag("common.loader")
            .semantics { contentDescription = "Loading" },
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.minTouch)
                .alpha(alpha),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = SeldaroDesignSystem.spacing.xxs,
        )
    }
}

/**
 * Full-screen loader driven by an [AppViewModel].
 *
 * Observes `viewModel.isLoading` and renders [SeldaroLoader] only when loading is true.
 * This composable handles its own visibility; feature code need not check the flag.
 *
 * ```kotlin
 * SeldaroLoader(viewModel = viewModel)
 * ```
 */
@Composable
fun SeldaroLoader(viewModel: AppViewModel?) {
    // A null view model or a false flag both produce no UI.
    val isLoading = viewModel?.isLoading?.collectAsState()?.value ?: false
    // The scrim uses the default alpha, since no alpha is passed.
    if (isLoading) SeldaroLoader(modifier = Modifier)
}

/**
 * Inline (non-fullscreen) loader for use within cards or lists.
 *
 * Tokens: spacing, color.primary.
 */
@Composable
fun SeldaroInlineLoader(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .testTag("common.loader")
            .semantics { contentDescription = "Loading" },
        contentAlignment = Alignment.Center,
    ) {
        // The spinner has a fixed `xxl` size and no pulse, and the caller's modifier sizes the
        // surrounding box.
        CircularProgressIndicator(
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = SeldaroDesignSystem.spacing.xxs,
        )
    }
}
