/*
 * Builds a composed modifier that ties one interaction source to both a scale animation and the
 * click handler. Pressing sets isPressed, which retargets the scale. A completed click runs the
 * optional haptic and then the callback.
 */
package com.seldaro.ui.component.premium

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent
import com.seldaro.ui.theme.SeldaroMotion

/**
 * Press interaction: scales down with a bounce while pressed, performs a haptic
 * and optionally shows the ripple indication.
 */
fun Modifier.seldaroPress(
    enabled: Boolean = true,
    haptic: SeldaroHapticEvent? = SeldaroHapticEvent.Selection,
    withRipple: Boolean = true,
    onClick: () -> Unit
): Modifier = composed {
    // One remembered source per modifier use is passed to clickable, so the pressed state read
    // here is exactly the presses that clickable reports.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val haptics = SeldaroDesignSystem.haptics
    val indication = if (withRipple) LocalIndication.current else null

    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "seldaroPressScale"
    )

    // Scaling in a graphics layer changes only drawing, not layout, so neighbours do not move
    // while the element shrinks to 0.96.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.clickable(
        interactionSource = interactionSource,
        indication = indication,
        enabled = enabled,
        role = Role.Button,
        onClick = {
            if (haptic != null) haptics.perform(haptic)
            onClick()
        }
    )
}
