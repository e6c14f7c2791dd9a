/*
 * Three independent Modifier extensions build a frosted glass look. glassBackground clips to an
 * optional shape, blurs, and then fills with a tint. glassBorder and glassShadow paint under the
 * node's content through drawBehind, adding an outline with a top highlight or a radial fade.
 * Callers chain them in whatever order they want, and that order decides which layers sit under
 * which.
 */
package com.seldaro.ui.liquid

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

import com.seldaro.ui.theme.tokens.PrimitiveTokens

fun Modifier.glassBackground(
    tint: Color = Color.White.copy(alpha = 0.08f),
    blurRadius: Dp = PrimitiveTokens.space8,
    shape: Shape? = null
): Modifier {
    // Clipping first means the blur and tint applied further down the chain are both cut to the
    // shape; a null shape leaves them rectangular.
    val base = if (shape != null) this.clip(shape) else this
    // A radius at or below space0 skips the blur. Unbounded lets the blur spread past the bounds,
    // unless an earlier clip cuts it.
    return base
        .let { if (blurRadius > PrimitiveTokens.space0) it.blur(blurRadius, BlurredEdgeTreatment.Unbounded) else it }
        .background(tint)
}

fun Modifier.glassBorder(
    outlineColor: Color = Color.White.copy(alpha = 0.25f),
    outlineWidth: Dp = PrimitiveTokens.space0,
    cornerRadius: Dp = PrimitiveTokens.space24,
    highlightColor: Color = Color.White.copy(alpha = 0.12f)
): Modifier = this.drawBehind {
    // One value serves both axes, so the corners are circular, sized in pixels for the current
    // density.
    val r = cornerRadius.toPx()
    // The stroke is centred on the bounds edge. The highlight below is a plain rectangle that
    // ignores cornerRadius, fading to transparent at 35% of the height.
    drawRoundRect(
        color = outlineColor,
        cornerRadius = CornerRadius(r, r),
        style = Stroke(width = outlineWidth.toPx())
    )
    // subtle top highlight
    drawRect(
        brush = Brush.verticalGradient(
            0f to highlightColor,
            0.35f to Color.Transparent
        ),
        size = size
    )
}

fun Modifier.glassShadow(
    color: Color = Color.Black.copy(alpha = 0.08f),
    spread: Dp = PrimitiveTokens.space8
): Modifier = this.drawBehind {
    // The spread only widens the gradient radius. For example, a 100x60 px node with 16 px of
    // spread fades over 76 px from the centre.
    val s = spread.toPx()
    // With no size given, the rectangle fills only the node's own bounds, so the shadow never
    // draws outside it.
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(color, Color.Transparent),
            radius = size.minDimension + s
        )
    )
}
