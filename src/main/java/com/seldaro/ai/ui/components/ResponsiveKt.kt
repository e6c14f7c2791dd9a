package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Widths strictly below 600 dp count as compact; exactly 600 dp does not.
 */
val DefaultCompactBreakpoint = 600.dp

/** True when the available width is under the breakpoint. */
@Composable
fun BoxWithConstraintsScope.rememberIsCompact(breakpoint: Dp = DefaultCompactBreakpoint): Boolean =
    maxWidth < breakpoint
