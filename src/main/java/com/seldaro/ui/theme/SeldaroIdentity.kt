/*
 * Holds fixed shape, gradient and motion constants in a singleton, so every reader shares the same
 * values without a composition lookup.
 */
package com.seldaro.ui.theme

import androidx.compose.ui.unit.dp

object SeldaroIdentity {
    val heroCornerRadius = 32.dp
    val contentCornerRadius = 16.dp
    val listRowCornerRadius = 12.dp
    /**
     * Same value as SeldaroIconography.strokeWeight's default.
     */
    val iconStrokeWeight = 1.75.dp
    val hairlineEdgeWidth = 0.5.dp

    val heroGradientHeight = 240.dp
    const val heroWashAlphaTop = 0.18f
    const val heroWashAlphaMid = 0.06f

    const val pressScale = 0.96f
    const val morphFabRotation = 45f
    const val morphFabHapticStaggerMs = 40L

    const val seldaroBounceStiffness = 380f
    const val seldaroBounceDamping = 0.60f

    /**
     * This is a plain mutable var, not Compose state, so changing it triggers no recomposition.
     */
    var reducedMotion: Boolean = false
}
