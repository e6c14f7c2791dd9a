/*
 * Defines the semantic color palette type and three functions that each build a complete palette:
 * a colored variant, a light one and a dark one. Compose code reads the active palette through
 * LocalSeldaroColors. When no provider sets a palette, that local falls back to the light one. The
 * class stores no logic, so what each slot means depends entirely on the argument order in the
 * three builders.
 */
package com.seldaro.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Semantic Seldaro palette; the three palettes below fill it positionally. */
@Immutable
data class SeldaroColors(
    val primary: Color, val onPrimary: Color, val primaryContainer: Color,
    val onPrimaryContainer: Color, val secondary: Color, val onSecondary: Color,
    val secondaryContainer: Color, val onSecondaryContainer: Color, val tertiary: Color,
    val onTertiary: Color, val tertiaryContainer: Color, val onTertiaryContainer: Color,
    val background: Color, val onBackground: Color, val surface: Color,
    val surfaceVariant: Color, val surfaceContainer: Color, val surfaceContainerLow: Color,
    val surfaceContainerLowest: Color, val textPrimary: Color, val textSecondary: Color,
    val textTertiary: Color, val border: Color, val error: Color,
    val onError: Color, val errorContainer: Color, val onErrorContainer: Color,
    val success: Color, val onSuccess: Color, val successContainer: Color,
    val warning: Color, val onWarning: Color, val warningContainer: Color,
    val inverseSurface: Color, val inverseOnSurface: Color, val inversePrimary: Color,
    val scrim: Color, val iconPrimary: Color, val iconSecondary: Color,
    val outline: Color, val textDisabled: Color, val onAccent: Color,
    val navSelected: Color, val navUnselected: Color, val divider: Color,
    val card: Color, val screenBackground: Color, val shimmerBase: Color,
    val shimmerHighlight: Color, val selectedContainer: Color, val onSelectedContainer: Color,
    val chip: Color, val onChip: Color, val rating: Color,
    val online: Color, val offline: Color, val link: Color,
    val price: Color, val isDark: Boolean,
)

/**
 * Because this uses compositionLocalOf rather than staticCompositionLocalOf, only the composables
 * that read current recompose when a provider supplies a different palette. The default lambda
 * runs only when current is read with no provider above it. In that case the caller gets
 * lightColors(), not darkColors(), whatever the device setting. Each call to a builder returns a
 * new instance, and the data class's equals compares all 59 values.
 */
val LocalSeldaroColors = compositionLocalOf<SeldaroColors> { lightColors() }

/**
 * All arguments are positional Colors, so the order must match the SeldaroColors parameters
 * exactly. A swapped pair still compiles and silently gives a slot the wrong color. Keep all three
 * palettes in the same order and count.
 */
internal fun coloredColors(): SeldaroColors = SeldaroColors(
    Color(0xFF6750A4), Color.White, Color(0xFFEADDFF),
    Color(0xFF21005D), Color(0xFF7C4DFF), Color.White,
    Color(0xFFD1C4E9), Color(0xFF1D0046), Color(0xFFE91E63),
    Color.White, Color(0xFFFFD8E4), Color(0xFF31111D),
    Color(0xFFFFFBFE), Color(0xFF1C1B1F), Color(0xFFFFFBFE),
    Color(0xFFE7E0EC), Color(0xFFEFE8FF), Color(0xFFF3EDFF),
    Color.White, Color(0xFF1C1B1F), Color(0xFF49454F),
    Color(0xFF6750A4).copy(alpha = 0.4f), Color(0xFFCAC4D0), Color(0xFFB3261E),
    Color.White, Color(0xFFF9DEDC), Color(0xFF410E0B),
    Color(0xFF22C55E), Color.White, Color(0xFFDCFCE7),
    Color(0xFFF59E0B), Color.White, Color(0xFFFEF3C7),
    Color(0xFF313033), Color(0xFFF4EFF4), Color(0xFFD0BCFF),
    Color.Black, Color(0xFF1C1B1F), Color(0xFF49454F),
    Color(0xFF6750A4), Color(0xFF1C1B1F).copy(alpha = 0.38f), Color.White,
    Color(0xFF6750A4), Color(0xFF7C4DFF), Color(0xFFE7E0EC),
    Color.White, Color(0xFFFFFBFE), Color(0xFFD8CCFF),
    Color(0xFFEDE8FF), Color(0xFF6750A4), Color.White,
    Color(0xFFE7E0EC), Color(0xFF1C1B1F), Color(0xFFF59E0B),
    Color(0xFF22C55E), Color(0xFFB3261E), Color(0xFF6750A4),
    Color(0xFF10B981), false,
)

/**
 * The light palette matches coloredColors in primary and most surface slots but is calmer
 * elsewhere. For example, textTertiary is the opaque 0xFF79747E, while coloredColors uses primary
 * at 0.4 alpha. navSelected and navUnselected are neutral dark grays rather than the two purples.
 * selectedContainer and onSelectedContainer reuse the primaryContainer pair here, 0xFFEADDFF on
 * 0xFF21005D. isDark is false here, and it is also false in coloredColors, so that flag cannot
 * tell these two palettes apart.
 */
internal fun lightColors(): SeldaroColors = SeldaroColors(
    Color(0xFF6750A4), Color.White, Color(0xFFEADDFF),
    Color(0xFF21005D), Color(0xFF625B71), Color.White,
    Color(0xFFE8DEF8), Color(0xFF1D192B), Color(0xFF7D5260),
    Color.White, Color(0xFFFFD8E4), Color(0xFF31111D),
    Color(0xFFFFFBFE), Color(0xFF1C1B1F), Color(0xFFFFFBFE),
    Color(0xFFE7E0EC), Color(0xFFF3EDF7), Color(0xFFF7F2FA),
    Color.White, Color(0xFF1C1B1F), Color(0xFF49454F),
    Color(0xFF79747E), Color(0xFFCAC4D0), Color(0xFFB3261E),
    Color.White, Color(0xFFF9DEDC), Color(0xFF410E0B),
    Color(0xFF22C55E), Color.White, Color(0xFFDCFCE7),
    Color(0xFFF59E0B), Color.White, Color(0xFFFEF3C7),
    Color(0xFF313033), Color(0xFFF4EFF4), Color(0xFFD0BCFF),
    Color.Black, Color(0xFF1C1B1F), Color(0xFF49454F),
    Color(0xFF79747E), Color(0xFF1C1B1F).copy(alpha = 0.38f), Color.White,
    Color(0xFF1C1B1F), Color(0xFF49454F), Color(0xFFCAC4D0),
    Color.White, Color(0xFFFFFBFE), Color(0xFFE0D8F0),
    Color(0xFFF5F0FF), Color(0xFFEADDFF), Color(0xFF21005D),
    Color(0xFFE7E0EC), Color(0xFF1C1B1F), Color(0xFFF59E0B),
    Color(0xFF22C55E), Color(0xFFB3261E), Color(0xFF6750A4),
    Color(0xFF10B981), false,
)

/**
 * This is the only palette that passes true for isDark. Its inverse slots mirror the light
 * palette. inversePrimary here is 0xFF6750A4, the light primary, while light's inversePrimary
 * 0xFFD0BCFF is this palette's primary. inverseSurface and inverseOnSurface are likewise swapped
 * toward the light values. textDisabled is onBackground 0xFFE6E1E5 at 0.38 alpha, the same alpha
 * the light palettes apply to their dark text. background and screenBackground are both
 * 0xFF0A0A0A.
 */
internal fun darkColors(): SeldaroColors = SeldaroColors(
    Color(0xFFD0BCFF), Color(0xFF381E72), Color(0xFF4F378B),
    Color(0xFFEADDFF), Color(0xFFCCC2DC), Color(0xFF332D41),
    Color(0xFF4A4458), Color(0xFFE8DEF8), Color(0xFFEFB8C8),
    Color(0xFF492532), Color(0xFF633B48), Color(0xFFFFD8E4),
    Color(0xFF0A0A0A), Color(0xFFE6E1E5), Color(0xFF121212),
    Color(0xFF1E1E1E), Color(0xFF252525), Color(0xFF1A1A1A),
    Color(0xFF0A0A0A), Color(0xFFE6E1E5), Color(0xFFCAC4D0),
    Color(0xFF938F99), Color(0xFF49454F), Color(0xFFF2B8B5),
    Color(0xFF601410), Color(0xFF8C1D18), Color(0xFFF9DEDC),
    Color(0xFF4ADE80), Color(0xFF14532D), Color(0xFF166534),
    Color(0xFFFBBF24), Color(0xFF78350F), Color(0xFF92400E),
    Color(0xFFE6E1E5), Color(0xFF313033), Color(0xFF6750A4),
    Color.Black, Color(0xFFE6E1E5), Color(0xFFCAC4D0),
    Color(0xFF938F99), Color(0xFFE6E1E5).copy(alpha = 0.38f), Color(0xFF381E72),
    Color(0xFFE6E1E5), Color(0xFFCAC4D0), Color(0xFF49454F),
    Color(0xFF1E1E1E), Color(0xFF0A0A0A), Color(0xFF1E1E1E),
    Color(0xFF2A2A2A), Color(0xFF2D2D5E), Color(0xFFE6E1E5),
    Color(0xFF2A2A2A), Color(0xFFE6E1E5), Color(0xFFFBBF24),
    Color(0xFF4ADE80), Color(0xFFF2B8B5), Color(0xFFD0BCFF),
    Color(0xFF34D399), true,
)
