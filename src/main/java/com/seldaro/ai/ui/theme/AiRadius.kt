/*
 * Corner radii in dp; pill is large enough to fully round controls.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.ui.unit.dp

/** Shape ramp. */
object AiRadius {
    val xs = 4.dp
    val sm = 6.dp
    val md = 8.dp
    val lg = 10.dp
    val xl = 12.dp
    val pill = 999.dp
    val hairline = 1.dp
}
