package com.seldaro.ui.component.card

import androidx.compose.ui.graphics.Color

/**
 * Standard status colors. Use for consistent coloring in any module.
 */
object StatusBadgeColors {
    /**
     * low and high reuse completed and cancelled, so changing either also recolors the priority
     * badges.
     */
    val inProgress = Color(0xFF5B9BD5) // Blue
    val completed = Color(0xFF4CAF50) // Green
    val cancelled = Color(0xFFE74C3C) // Red

    /** Low priority — green. */
    val low = completed

    /** Medium priority — orange. */
    val medium = Color(0xFFF39C12)

    /** High priority — red. */
    val high = cancelled
}
