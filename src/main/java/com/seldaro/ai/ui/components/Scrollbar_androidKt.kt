package com.seldaro.ai.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Android actual: its signature must match the expected declaration, so scrollState and modifier
 * stay.
 */
@Composable
fun VerticalScrollbarSlot(scrollState: ScrollState, modifier: Modifier) {
    // No scrollbar is drawn here; the slot reserves no space.
    Spacer(Modifier.size(0.dp))
}
