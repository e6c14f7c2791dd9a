@file:JvmName("AiThemeKt")

package com.seldaro.ai.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The static local recomposes the whole subtree when the provided value changes. Without a
 * provider, the dark palette applies.
 */
internal val LocalAiColors: ProvidableCompositionLocal<AiColors> = staticCompositionLocalOf { AiColors.dark }

/** Status tone derived from a single foreground colour. */
private fun tone(fg: Color) = StatusTone(
    on = fg,
    container = fg.copy(alpha = 0.12f),
    border = fg.copy(alpha = 0.24f),
)
