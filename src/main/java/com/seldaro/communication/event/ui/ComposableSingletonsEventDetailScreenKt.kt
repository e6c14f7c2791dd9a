/*
 * Holds fixed composable lambdas for the event detail screen, built once when the object is first
 * used so callers pass the same instances. Two are LazyItemScope extensions meant to be handed to
 * a lazy list as item content: a faded divider and a bottom spacer. The others fill icon and
 * placeholder slots for a comment input. Colors are read from MaterialTheme when each lambda runs,
 * so they follow the theme where it is placed. Sizes come from SeldaroDesignSystem.spacing, and no
 * lambda takes parameters or shares state.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Shared composable lambdas used by `EventDetailScreen`.
 */
internal object ComposableSingletonsEventDetailScreenKt {

    // Divider followed by a spacer, shown as a list item.
    internal val sectionDivider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier,
            thickness = DividerDefaults.Thickness,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
        )
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))
    }

    // Bottom spacing so the last list item is not hidden behind the FAB.
    internal val fabBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.fabBottomSafe))
    }

    /**
     * Tinted onSurfaceVariant and has no click handling of its own. Any action must come from the
     * button or wrapper that hosts this slot. The "Camera" text is the label read by accessibility
     * services.
     */
    internal val cameraIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CameraAlt,
            contentDescription = "Camera",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Follows the same pattern and tint as cameraIcon, so the two icons render in the same color.
     * "Attach" is its accessibility label.
     */
    internal val attachIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Sets only a style (labelSmall) and no color. Its color therefore comes from that style or
     * from the content color of the slot it is placed in.
     */
    internal val commentPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Ask a question or post an update...",
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The only icon here with an explicit size (spacing.xl). Its onPrimary tint reads correctly
     * only on a primary-colored background that the caller's container supplies.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}
