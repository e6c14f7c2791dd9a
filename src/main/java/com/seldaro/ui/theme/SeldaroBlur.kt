package com.seldaro.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Blur tokens for overlays and glass/scrim surfaces.
 *
 * Use these semantic names in components and theme configuration — do not reference
 * raw [PrimitiveTokens] blur values from UI code.
 */
@Immutable
data class SeldaroBlur(
    val none: Dp = PrimitiveTokens.blurNone,
    val subtle: Dp = PrimitiveTokens.blurSubtle,
    val sm: Dp = PrimitiveTokens.blurLight,
    val md: Dp = PrimitiveTokens.blurMedium,
    val lg: Dp = PrimitiveTokens.blurHeavy,
    val xl: Dp = PrimitiveTokens.blurUltra,
    /** Primary app glass / modal scrim blur. */
    val glass: Dp = PrimitiveTokens.blurMedium,
    /** Heavier glass for sheets and fullscreen overlays. */
    val glassDense: Dp = PrimitiveTokens.blurHeavy,
)

/**
 * When no provider is present, the defaults apply. By default glass equals md and glassDense
 * equals lg. Changing a static local's value recomposes the whole provided subtree.
 */
val LocalSeldaroBlur = staticCompositionLocalOf { SeldaroBlur() }
