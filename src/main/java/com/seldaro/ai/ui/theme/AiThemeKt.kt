@file:JvmName("AiThemeKt")

package com.seldaro.ai.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The static local recomposes the whole subtree when the provided value changes. Without a
 * provider, the dark palette applies.
 */
internal val LocalAiColors: ProvidableCompositionLocal<AiColors> = staticCompositionLocalOf { AiColors.dark }

/** Status tone derived from a single foreground colour. */
private fun tone(fg: Color) = StatusTone(
    fg = fg,
    bg = fg.copy(alpha = 0.12f),
    border = fg.copy(alpha = 0.24f),
)

/** The type scale; without a provider, the default [AiTypeScale] applies. */
internal val LocalAiType: ProvidableCompositionLocal<AiTypeScale> = staticCompositionLocalOf { AiTypeScale() }

/** Material shapes built from [AiRadius]. */
internal val aiMaterialShapes = Shapes(
    extraSmall = RoundedCornerShape(AiRadius.xs),
    small = RoundedCornerShape(AiRadius.sm),
    medium = RoundedCornerShape(AiRadius.md),
    large = RoundedCornerShape(AiRadius.lg),
    extraLarge = RoundedCornerShape(AiRadius.xl),
)

/** Material typography mapped from the [AiTypeScale] styles. */
internal val aiMaterialTypography: Typography = AiTypeScale().let { t ->
    Typography(
        headlineSmall = t.display,
        titleLarge = t.readingTitle,
        titleMedium = t.title,
        titleSmall = t.heading,
        bodyLarge = t.bodyRead,
        bodyMedium = t.body,
        bodySmall = t.caption,
        labelLarge = t.bodyStrong,
        labelMedium = t.caption,
        labelSmall = t.overline,
    )
}

/** Minimum touch target on Android (the Material guideline). */
internal fun platformMinInteractiveSize(): Dp = 48.dp
