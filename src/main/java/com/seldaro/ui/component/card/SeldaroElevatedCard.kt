/*
 * Two overloads of an elevated card draw a Surface with the given shape, the container and content
 * colors read from the CardColors, and the design system's e1 value for both tonal and shadow
 * elevation. Both put the caller's content in a Column aligned to the top and start. The only
 * difference is that the clickable overload adds seldaroPress to the modifier.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import com.seldaro.ui.component.premium.seldaroPress
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

/**
 * This overload attaches no click handling, so the card only draws and holds content.
 */
@Composable
fun SeldaroElevatedCard(
    modifier: Modifier = Modifier,
    shape: Shape = SeldaroDesignSystem.shapes.large,
    colors: CardColors = CardDefaults.elevatedCardColors(),
    content: @Composable ColumnScope.() -> Unit
) {
    // The Column wraps the caller's ColumnScope lambda, so its children stack vertically from the
    // top-start corner.
    Surface(
        modifier = modifier,
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
        tonalElevation = SeldaroDesignSystem.elevation.e1,
        shadowElevation = SeldaroDesignSystem.elevation.e1,
        content = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
    )
}

/**
 * Drawing matches the overload above. Enabled defaults to true and haptic to Selection, and the
 * nullable type lets callers pass null for haptic.
 */
@Composable
fun SeldaroElevatedCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = SeldaroDesignSystem.shapes.large,
    colors: CardColors = CardDefaults.elevatedCardColors(),
    haptic: SeldaroHapticEvent? = SeldaroHapticEvent.Selection,
    content: @Composable ColumnScope.() -> Unit
) {
    // Press handling is chained after the caller's modifier, so the caller's modifiers are applied
    // first. Enabled, haptic and onClick go to seldaroPress, not to Surface.
    Surface(
        modifier = modifier.seldaroPress(enabled, haptic, onClick = onClick),
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
        tonalElevation = SeldaroDesignSystem.elevation.e1,
        shadowElevation = SeldaroDesignSystem.elevation.e1,
        content = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
    )
}
