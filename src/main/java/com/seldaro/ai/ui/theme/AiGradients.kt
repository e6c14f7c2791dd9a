/*
 * Builds left-to-right brushes between two fixed end colours: brand at full strength, and
 * brandWash with both stops at one shared alpha, 0.10 by default.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode

/** Brand gradient and its low-alpha wash. */
object AiGradients {
    val brandStart = Color(0xFF4F46E5)
    val brandEnd = Color(0xFF22D3EE)

    /**
     * An endX of positive infinity stretches the gradient to the far edge of the drawn area, and
     * Clamp holds the end colours past the stops.
     */
    fun brand(): Brush =
        Brush.horizontalGradient(
            colors = listOf(brandStart, brandEnd),
            startX = 0f,
            endX = Float.POSITIVE_INFINITY,
            tileMode = TileMode.Clamp,
        )

    /** Low-alpha brand wash. */
    fun brandWash(alpha: Float = 0.10f): Brush =
        Brush.horizontalGradient(
            colors = listOf(brandStart.copy(alpha = alpha), brandEnd.copy(alpha = alpha)),
            startX = 0f,
            endX = Float.POSITIVE_INFINITY,
            tileMode = TileMode.Clamp,
        )
}
