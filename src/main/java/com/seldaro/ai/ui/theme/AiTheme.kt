/*
 * Single entry point for design tokens: colors and type read composition locals and need
 * composition, while the other three return their objects directly.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Composable

/** Design-token facade. */
object AiTheme {
    val colors: AiColors @Composable get() = LocalAiColors.current
    val type: AiTypeScale @Composable get() = LocalAiType.current
    val spacing: AiSpacing get() = AiSpacing
    val radius: AiRadius get() = AiRadius
    val motion: AiMotion get() = AiMotion
}
