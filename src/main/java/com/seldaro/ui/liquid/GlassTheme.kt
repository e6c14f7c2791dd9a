/*
 * Holds the glass intensity and preset light and dark styles.
 */
package com.seldaro.ui.liquid

import androidx.compose.ui.graphics.Color

/**
 * The dark preset uses far lower white alphas: its tint is 0.08 against 0.65 for light.
 */
data class GlassTheme(
  val intensity: GlassIntensity = GlassIntensity.Full,
  val lightStyle: GlassStyle = GlassStyle(
    tint = Color.White.copy(alpha = 0.65f),
    outlineColor = Color.White.copy(alpha = 0.35f),
    highlightColor = Color.White.copy(alpha = 0.15f)
  ),
  val darkStyle: GlassStyle = GlassStyle(
    tint = Color.White.copy(alpha = 0.08f),
    outlineColor = Color.White.copy(alpha = 0.20f),
    highlightColor = Color.White.copy(alpha = 0.08f)
  )
)
