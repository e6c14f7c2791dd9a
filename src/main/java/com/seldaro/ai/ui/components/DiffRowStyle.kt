package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.Color

/** Resolved colour/marker treatment for one diff row. */
private data class DiffRowStyle(
    val bg: Color,
    val marker: String,
    val markerColor: Color,
    val text: String,
)
