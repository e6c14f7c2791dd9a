package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Foreground, background and border colours for a status indicator.
 */
@Immutable
data class StatusTone(val fg: Color, val bg: Color, val border: Color)
