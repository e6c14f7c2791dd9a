/*
 * Renders a round button that either fires one callback or opens a column of labelled mini buttons
 * above it. A single remembered expanded flag drives the 45 degree icon rotation, the animated
 * show and hide of that column, and a run of selection haptics on opening. Each row gets a dismiss
 * callback that clears the same flag, so choosing an action runs it and then closes the column.
 */
package com.seldaro.ui.component.premium

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.component.animation.SeldaroTransitions
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent
import com.seldaro.ui.theme.SeldaroMotion
import kotlinx.coroutines.delay

/**
 * Expandable FAB. Tap to open a vertical rail of [FabAction]s, revealed via `morphFabEnter`,
 * with a staggered haptic tick per item. The main button gives a haptic tick on open/close.
 *
 * When [actions] is empty it acts as a regular FAB, invoking [onClick].
 */
@Composable
fun PremiumFAB(
    icon: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier,
    actions: List<FabAction> = emptyList(),
    onClick: (() -> Unit)? = null,
) {
    val spacing = SeldaroDesignSystem.spacing
    val colors = SeldaroDesignSystem.colors
    val typography = SeldaroDesignSystem.typography
    val elevation = SeldaroDesignSystem.elevation
    val icons = SeldaroDesignSystem.icons
    val haptics = SeldaroDesignSystem.haptics

    // Only the main button sets this to true; the main button or any row's dismiss sets it back to
    // false.
    var expanded by remember { mutableStateOf(false) }

    // The animation reads the flag, and the value is applied inside graphicsLayer below, so only
    // the icon's layer transform changes as it animates.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 45f else 0f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "fabRotation"
    )

    // Faint stagger cue as the rail opens (one tick per revealed item).
    LaunchedEffect(expanded) {
        // Keyed on expanded, so closing the column cancels this coroutine along with any ticks not
        // yet played.
        if (expanded && actions.isNotEmpty()) {
            // The delays add up because each one waits after the previous tick. For three actions
            // the ticks land at about 0, 40 and 120 ms after opening, so each gap is 40 ms longer
            // than the last.
            actions.forEachIndexed { i, _ ->
                delay(i * 40L)
                haptics.perform(SeldaroHapticEvent.Selection)
            }
        }
    }

    // The action column comes first, so it sits above the main button, and End alignment lines the
    // rows up with the button's right edge.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.md),
        horizontalAlignment = Alignment.End
    ) {
        // Expanded action rows, morphing in and out.
        AnimatedVisibility(
            visible = expanded && actions.isNotEmpty(),
            enter = SeldaroTransitions.morphFabEnter,
            exit = SeldaroTransitions.morphFabExit,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.md),
                horizontalAlignment = Alignment.End,
            ) {
                // Every row gets the same dismiss lambda, which writes the shared expanded flag
                // back to false.
                actions.forEach { action ->
                    FabActionRow(
                        action = action,
                        onDismiss = { expanded = false },
                    )
                }
                Spacer(Modifier.width(spacing.sm))
            }
        }

        // Main FAB - haptic tick on tap, distinct from the rail's per-item haptics.
        FloatingActionButton(
            onClick = {
                if (actions.isEmpty()) {
                    // Without actions a tap plays a light haptic and then calls onClick. If
                    // onClick is null, the tap still plays the haptic but does nothing else.
                    haptics.perform(SeldaroHapticEvent.Light)
                    onClick?.invoke()
                } else {
                    // With actions, onClick is never called. The tap only flips the flag, which
                    // opens or closes the column and reverses the rotation.
                    haptics.perform(SeldaroHapticEvent.Medium)
                    expanded = !expanded
                }
            },
            modifier = Modifier.size(spacing.touchPlus),
            shape = CircleShape,
            containerColor = SeldaroDesignSystem.colorScheme.primary,
            contentColor = SeldaroDesignSystem.colorScheme.onPrimary
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(icons.md)
                    .graphicsLayer { rotationZ = rotation }
            )
        }
    }
}

/**
 * Lays out one action as a pill label next to a circular mini button. The label has no click
 * handler, so only the mini button runs the action.
 */
@Composable
private fun FabActionRow(
    action: FabAction,
    onDismiss: () -> Unit,
) {
    val spacing = SeldaroDesignSystem.spacing
    val colors = SeldaroDesignSystem.colors
    val typography = SeldaroDesignSystem.typography
    val elevation = SeldaroDesignSystem.elevation
    val icons = SeldaroDesignSystem.icons
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.md),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // Label
        Surface(
            shape = SeldaroDesignSystem.shapes.pill,
            color = SeldaroDesignSystem.colorScheme.surfaceContainerHighest,
            tonalElevation = elevation.e3,
            shadowElevation = elevation.e3
        ) {
            Text(
                text = action.label,
                modifier = Modifier.padding(horizontal = spacing.md, vertical = spacing.sm),
                color = colors.textPrimary,
                style = typography.labelMedium.copy(fontWeight = FontWeight.Medium)
            )
        }

        // Mini FAB
        Surface(
            modifier = androidx.compose.ui.Modifier
                .size(spacing.minTouch)
                .seldaroPress(
                    haptic = SeldaroHapticEvent.Light,
                ) {
                    // The action runs before onDismiss, so it executes while the column is still
                    // open. The column then closes through its exit transition.
                    action.onClick()
                    onDismiss()
                },
            shape = CircleShape,
            color = SeldaroDesignSystem.colorScheme.primaryContainer,
            tonalElevation = elevation.e3,
            shadowElevation = elevation.e3
        ) {
            // The icon is sized to icons.md rather than filling the Surface, so the Box keeps it
            // centred in the fixed-size circle.
            Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
                Icon(
                    imageVector = action.icon,
                    contentDescription = action.label,
                    modifier = Modifier.size(icons.md),
                    tint = SeldaroDesignSystem.colorScheme.onPrimaryContainer
                )
            }
        }
    }
}
