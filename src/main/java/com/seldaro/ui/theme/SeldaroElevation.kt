package com.seldaro.ui.theme

import androidx.compose.ui.unit.Dp
import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Resolved elevation tokens, backed by the primitive elevation scale so callers
 * use a token rather than literal dp values.
 */
public data class SeldaroElevation(
    val e0: Dp = PrimitiveTokens.elevation0,
    val e1: Dp = PrimitiveTokens.elevation1,
    val e2: Dp = PrimitiveTokens.elevation2,
    val e3: Dp = PrimitiveTokens.elevation3,
    val e4: Dp = PrimitiveTokens.elevation4,
    val e5: Dp = PrimitiveTokens.elevation5,
    val hero: Dp = PrimitiveTokens.elevation5 + PrimitiveTokens.elevation1 + PrimitiveTokens.elevation2,
)
