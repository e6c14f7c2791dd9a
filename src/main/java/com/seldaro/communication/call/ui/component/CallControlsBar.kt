/*
 * Draws a row of call buttons whose icons and spoken labels come entirely from the caller's
 * isMuted, isVideoEnabled and showControls flags. The composable keeps no state of its own. A
 * click only invokes its callback, so an icon changes only after the caller flips the matching
 * flag and recomposes the bar with it.
 */
package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * In-call controls: mute, camera and hang-up, with a toggle that collapses the bar to the toggle
 * alone while [showControls] is false.
 */
@Composable
fun CallControlsBar(
    isMuted: Boolean,
    isVideoEnabled: Boolean,
    showControls: Boolean,
    onToggleMute: () -> Unit,
    onToggleVideo: () -> Unit,
    onToggleControls: () -> Unit,
    onHangUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here; only the hang-up button uses it, for its error colouring.
    val colors = SeldaroDesignSystem.colorScheme
    // The lg padding and md gaps stay in place when collapsed, so the lone toggle keeps the same
    // padding it had beside the other buttons.
    Row(
        modifier = modifier.padding(SeldaroDesignSystem.spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When false, the mute, camera and hang-up buttons are left out of composition entirely
        // rather than hidden, so they take no space and cannot be tapped.
        if (showControls) {
            // The three action buttons share the touchPlus size; the toggle below does not.
            FilledIconButton(onClick = onToggleMute, modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus)) {
                // The icon shows the current state (MicOff while muted), while the label names
                // what a tap will do, so the two read opposite ways on purpose.
                Icon(
                    imageVector = if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    contentDescription = if (isMuted) "Unmute" else "Mute",
                )
            }
            // Same pattern as mute: the icon reflects the camera's present state and the label
            // describes the action.
            FilledIconButton(onClick = onToggleVideo, modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus)) {
                Icon(
                    imageVector = if (isVideoEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    contentDescription = if (isVideoEnabled) "Turn camera off" else "Turn camera on",
                )
            }
            // The error and onError container colours set hang-up apart from the two toggles
            // beside it.
            FilledIconButton(
                onClick = onHangUp,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = colors.error, contentColor = colors.onError),
            ) {
                Icon(imageVector = Icons.Filled.CallEnd, contentDescription = "Hang up")
            }
        }
        // This button has no size modifier, so it takes FilledIconButton's default size rather
        // than touchPlus, and it is always composed, so the bar can be reopened.
        FilledIconButton(onClick = onToggleControls) {
            // ExpandMore while the controls are shown hints at collapsing; ExpandLess while hidden
            // hints at reopening.
            Icon(
                imageVector = if (showControls) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
                contentDescription = if (showControls) "Hide controls" else "Show controls",
            )
        }
    }
}
