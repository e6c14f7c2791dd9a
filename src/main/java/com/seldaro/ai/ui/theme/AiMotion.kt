/*
 * Shared animation durations, ordered fast to slow, plus one cubic-bezier easing curve.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

object AiMotion {
    const val fast = 120

    const val normal = 180

    const val slow = 240

    val easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}
