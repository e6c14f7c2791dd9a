/*
 * Draws a full-width horizontal divider in the theme's outlineVariant color at half opacity,
 * optionally inset at the start edge.
 */
package com.seldaro.ui.component.layout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun SeldaroDivider(
    modifier: Modifier = Modifier,
    indented: Boolean = false,
) {
    val s = SeldaroDesignSystem.spacing
    // When indented, the start inset is the lg spacing; otherwise it is none, so the line runs
    // edge to edge.
    val startPad = if (indented) s.lg else s.none
    HorizontalDivider(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = startPad),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    )
}
