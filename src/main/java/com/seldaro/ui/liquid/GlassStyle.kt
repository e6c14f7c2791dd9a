/*
 * Holds one bundle of glass appearance values, with defaults close to the modifier defaults.
 */
package com.seldaro.ui.liquid

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Most fields match parameters of glassBackground and glassBorder. However, reflectionAlpha has no
 * counterpart there, and the default blur is blurLight rather than space8.
 */
data class GlassStyle(
    val tint: Color = Color.White.copy(alpha = 0.08f),
    val blurRadius: Dp = PrimitiveTokens.blurLight,
    val outlineColor: Color = Color.White.copy(alpha = 0.25f),
    val outlineWidth: Dp = PrimitiveTokens.space0,
    val highlightColor: Color = Color.White.copy(alpha = 0.12f),
    val reflectionAlpha: Float = 0.06f,
    val shape: Shape? = null,
    val cornerRadius: Dp = PrimitiveTokens.space24,
)
