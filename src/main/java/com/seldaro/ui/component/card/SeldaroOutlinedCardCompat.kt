/*
 * Draws an outlined card as a Material3 Surface whose children are stacked in a top-start Column,
 * in a static form and a clickable form. Both forms read only the container and content colors
 * from CardColors and pass the design system's e0 elevation for both tonal and shadow elevation.
 * The clickable form differs only in adding seldaroPress to the modifier chain.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

import com.seldaro.ui.component.premium.seldaroPress
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

/**
 * The default border reads MaterialTheme.colorScheme.outlineVariant during composition, so the
 * outline takes its color from whatever theme encloses the call.
 */
@Composable
fun SeldaroOutlinedCardCompat(
    modifier: Modifier = Modifier,
    shape: Shape = SeldaroDesignSystem.shapes.large,
    colors: CardColors = CardDefaults.outlinedCardColors(),
    border: BorderStroke = BorderStroke(
        SeldaroDesignSystem.spacing.none,
        MaterialTheme.colorScheme.outlineVariant
    ),
    content: @Composable ColumnScope.() -> Unit
) {
    // contentColor given here is exposed through LocalContentColor, so text and icons inside pick
    // it up without their own color argument.
    Surface(
        modifier = modifier,
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
        tonalElevation = SeldaroDesignSystem.elevation.e0,
        shadowElevation = SeldaroDesignSystem.elevation.e0,
        border = border,
        content = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // content runs with the Column as receiver, so ColumnScope modifiers such as
                // weight or align act on the card's direct children.
                content()
            }
        }
    )
}

/**
 * Clickable variant. haptic is nullable and passed to seldaroPress unchanged.
 */
@Composable
fun SeldaroOutlinedCardCompat(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = SeldaroDesignSystem.shapes.large,
    colors: CardColors = CardDefaults.outlinedCardColors(),
    border: BorderStroke = BorderStroke(
        SeldaroDesignSystem.spacing.none,
        MaterialTheme.colorScheme.outlineVariant
    ),
    haptic: SeldaroHapticEvent? = SeldaroHapticEvent.Selection,
    content: @Composable ColumnScope.() -> Unit
) {
    // Click, enabled state and haptic are all handled by seldaroPress on the modifier, not by a
    // Surface onClick overload. The caller's modifier comes first in the chain.
    Surface(
        modifier = modifier.seldaroPress(enabled = enabled, haptic = haptic, onClick = onClick),
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
        tonalElevation = SeldaroDesignSystem.elevation.e0,
        shadowElevation = SeldaroDesignSystem.elevation.e0,
        border = border,
        content = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Same layout as the static form; because the press modifier sits on the Surface,
                // the whole card area is the click target.
                content()
            }
        }
    )
}
