/*
 * Button size presets, each pairing a height with horizontal padding.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class AiButtonSize(internal val height: Dp, internal val hPad: Dp) { Compact(28.dp, 10.dp), Default(36.dp, 14.dp) }
