package com.seldaro.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import kotlin.ranges.coerceIn

/**
 * Resolved gradient tokens, the brand-flowing-into-neutral surfaces. Built as
 * **factory functions** (not precomputed `Brush` fields) so each call uses the
 * brand color passed in.
 *
 * Modules consume these via the [Modifier] helpers in `SeldaroGradientsKt.kt`.
 */
public object SeldaroGradients {
    /**
     * Soft brand wash anchored at the top of a hero surface. Fades from the
     * brand primary at low alpha to fully transparent so the content underneath
     * always reads cleanly.
     */
    public fun heroBrandWash(seedColor: Color, surface: Color = Color.Transparent): Brush =
        Brush.verticalGradient(
            0f to seedColor.copy(alpha = 0.18f),
            0.55f to seedColor.copy(alpha = 0.06f),
            1f to surface.copy(alpha = 0f),
        )

    /** Left-to-right brand cross-fade from full to reduced alpha. */
    public fun brandSweep(seedColor: Color): Brush =
        Brush.horizontalGradient(listOf(seedColor, seedColor.copy(alpha = 0.78f)))

    /** Radial "spotlight" glow of the brand color fading to transparent. */
    public fun radialGlow(
        seedColor: Color,
        center: Offset = Offset.Unspecified,
        radiusPx: Float = 400f,
    ): Brush =
        Brush.radialGradient(
            0f to seedColor.copy(alpha = 0.35f),
            0.6f to seedColor.copy(alpha = 0.10f),
            1f to seedColor.copy(alpha = 0f),
            center = center,
            radius = radiusPx,
            tileMode = TileMode.Clamp,
        )

    /**
     * Diagonal shimmer for loading skeletons. Callers pass the animation
     * progress as a fraction in `[0, 1]`; values outside are clamped.
     *
     * `progress` shifts the shimmer band along the diagonal.
     */
    public fun surfaceShimmer(base: Color, highlight: Color, progress: Float = 0f): Brush {
        // Clamp first so the offset added to every stop is at most 1; a progress of 1.4 behaves as
        // 1.
        val clamped = progress.coerceIn(0f, 1f)
        // Three stops: faded base, the highlighted shimmer, faded base again.
        // The progress shifts the entire trio along the diagonal; each stop is
        // kept inside the valid [0, 1] range.
        val band = 0.5f
        // With no start or end given, the gradient runs across the drawn area from top-left toward
        // bottom-right. Example: progress 0.3 puts base at 0.3, highlight at 0.8, and base at 1.0,
        // because 1.3 is clamped. The stretch before 0.3 takes the first stop's color.
        return Brush.linearGradient(
            (0f + clamped).coerceIn(0f, 1f) to base,
            (band + clamped).coerceIn(0f, 1f) to highlight,
            (1f + clamped).coerceIn(0f, 1f) to base,
        )
    }

    /**
     * Subtle top-light border for "glass" surfaces like bottom sheets sitting
     * over a brand wash. Useful as a brush for `Modifier.border(...)`.
     */
    public fun glassEdge(seedColor: Color): Brush =
        Brush.verticalGradient(
            0f to seedColor.copy(alpha = 0.28f),
            0.02f to seedColor.copy(alpha = 0f),
            1f to Color.Transparent,
        )
}
