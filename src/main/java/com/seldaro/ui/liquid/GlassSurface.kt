/*
 * Draws a tinted glass panel behind arbitrary content. GlassSurface reads the intensity from
 * LocalGlassTheme and clips an outer Box to the style's shape. A backing Box inside it applies
 * optional blur, the tint and drawGlassEffect before the content draws on top. drawGlassEffect
 * draws nothing at None, an outline and a top highlight at other intensities, and adds a specular
 * spot only at Full.
 */
package com.seldaro.ui.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * As a static local, changing the provided theme recomposes the whole subtree below it; with no
 * provider, GlassTheme() supplies Full intensity.
 */
val LocalGlassTheme = staticCompositionLocalOf { GlassTheme() }

@Composable
fun GlassSurface(
  modifier: Modifier = Modifier,
  style: GlassStyle = GlassStyle(),
  content: @Composable BoxScope.() -> Unit
) {
  val theme = LocalGlassTheme.current
  // Blur runs only at Full intensity. It blurs this surface's own drawing (tint and effects), not
  // its content or what lies behind it.
  val blurModifier = when (theme.intensity) {
    GlassIntensity.Full -> Modifier.blur(style.blurRadius, BlurredEdgeTreatment.Unbounded)
    else -> Modifier
  }
  // A null style shape falls back to the design system's glass shape.
  val shapeForSurface = style.shape ?: SeldaroDesignSystem.shapes.glass

  Box(
    modifier = modifier
      .clip(shapeForSurface)
  ) {
    // matchParentSize sizes the backing to the outer box only after the content is measured, so
    // the backing never changes the surface's size.
    Box(
      modifier = Modifier
        .matchParentSize()
        .then(blurModifier)
        .background(style.tint)
        .drawBehind {
          drawGlassEffect(
            cornerRadius = style.cornerRadius,
            outlineColor = style.outlineColor,
            outlineWidth = style.outlineWidth,
            highlightColor = style.highlightColor,
            reflectionAlpha = style.reflectionAlpha,
            intensity = theme.intensity
          )
        }
    )
    // The content is emitted after the backing, so it draws above it and is not blurred.
    content()
  }
}

private fun DrawScope.drawGlassEffect(
  cornerRadius: Dp,
  outlineColor: Color,
  outlineWidth: Dp,
  highlightColor: Color,
  reflectionAlpha: Float,
  intensity: GlassIntensity
) {
  // At None the tint from background() still shows; only the outline, highlight and spot are
  // skipped.
  if (intensity == GlassIntensity.None) return
  val corner = cornerRadius.toPx()
  // The stroke is centred on the bounds, so half the outline width falls outside and is cut by the
  // outer clip.
  drawRoundRect(
    color = outlineColor,
    cornerRadius = CornerRadius(corner),
    style = Stroke(width = outlineWidth.toPx())
  )
  // The highlight fades to transparent at 35% of the height, so a 200px-tall surface is clear from
  // 70px down.
  drawRect(
    brush = Brush.verticalGradient(
      0f to highlightColor,
      0.35f to Color.Transparent
    ),
    size = size
  )
  // Small specular spot near the top-left corner, only at full intensity
  if (intensity == GlassIntensity.Full && reflectionAlpha > 0f) {
    // For a 200×100px surface, minDimension is 100, giving an 8px spot radius.
    val reflectionSize = size.minDimension * 0.08f
    // The centre sits at 1.2× the corner radius on both axes; a 16px corner puts it at (19.2,
    // 19.2).
    drawCircle(
      brush = Brush.radialGradient(
        colors = listOf(Color.White.copy(alpha = reflectionAlpha), Color.Transparent),
        center = Offset(corner * 1.2f, corner * 1.2f),
        radius = reflectionSize
      ),
      radius = reflectionSize,
      center = Offset(corner * 1.2f, corner * 1.2f)
    )
  }
}
