package com.seldaro.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.runtime.staticCompositionLocalOf
import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Seldaro shape system.
 *
 * Structural rule:
 *   - Content layer (text fields, cards, sheets, dialogs, buttons) → never [hero].
 *   - Navigation layer (bottom bars, FABs) → [hero] or [pill] permitted.
 */
data class SeldaroShapes(
    val none: Shape = RoundedCornerShape(PrimitiveTokens.radius0),
    val extraSmall: Shape = RoundedCornerShape(PrimitiveTokens.radius4),
    val small: Shape = RoundedCornerShape(PrimitiveTokens.radius8),
    val medium: Shape = RoundedCornerShape(PrimitiveTokens.radius12),
    val large: Shape = RoundedCornerShape(PrimitiveTokens.radius16),
    val extraLarge: Shape = RoundedCornerShape(PrimitiveTokens.radius20),

    /** Default shape for glass cards. */
    val glass: Shape = RoundedCornerShape(PrimitiveTokens.radius24),

    /** Glass bars — wider curvature than [glass]. */
    val glassBar: Shape = RoundedCornerShape(PrimitiveTokens.radius28),

    /** Hero containers. Never content panels. */
    val hero: Shape = RoundedCornerShape(PrimitiveTokens.radius32),

    /** FAB, segmented nav items, chips. */
    val pill: Shape = RoundedCornerShape(PrimitiveTokens.radiusFull),
    val circle: Shape = CircleShape,

    /** Rounded top corners only, for bottom sheets. */
    val sheetTop: Shape = RoundedCornerShape(
        topStart = PrimitiveTokens.radius24,
        topEnd = PrimitiveTokens.radius24,
    ),
)

/** Unprovided reads get the default shapes. */
val LocalSeldaroShapes = staticCompositionLocalOf { SeldaroShapes() }
