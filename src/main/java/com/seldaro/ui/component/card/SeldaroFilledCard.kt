/*
 * Two composables draw a flat filled card: a Material 3 Surface in the caller's shape and
 * CardColors, with elevation set to the design system's e0 and no border, holding content in a
 * top-start Column. The second overload differs only in adding seldaroPress, which carries the
 * enabled flag, haptic event and click handler.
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
 * Non-clickable variant; the caller's modifier goes to the Surface unchanged, so it adds no press
 * handling.
 */
@Composable
fun SeldaroFilledCard(
    modifier: Modifier = Modifier,
    shape: Shape = SeldaroDesignSystem.shapes.large,
    colors: CardColors = CardDefaults.cardColors(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only containerColor and contentColor are read from CardColors, so the colors never depend on
    // any enabled state.
    Surface(
        modifier = modifier,
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
        tonalElevation = SeldaroDesignSystem.elevation.e0,
        shadowElevation = SeldaroDesignSystem.elevation.e0,
        border = null,
    ) {
        // Content runs in ColumnScope, so its children stack from the top and align to the start
        // edge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Here enabled is passed only to seldaroPress; the Surface colors stay the same when it is false.
 */
@Composable
fun SeldaroFilledCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = SeldaroDesignSystem.shapes.large,
    colors: CardColors = CardDefaults.cardColors(),
    haptic: SeldaroHapticEvent = SeldaroHapticEvent.Selection,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Click, enabled state and haptic go through seldaroPress, which is appended after the
    // caller's modifiers, instead of through Surface's own onClick.
    Surface(
        modifier = modifier.seldaroPress(
            enabled = enabled,
            haptic = haptic,
            onClick = onClick,
        ),
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
        tonalElevation = SeldaroDesignSystem.elevation.e0,
        shadowElevation = SeldaroDesignSystem.elevation.e0,
        border = null,
    ) {
        // This is the same Column setup as the non-clickable overload, so both cards place their
        // content identically.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
