/*
 * Holds two shared composable lambdas that draw the share and more-options icons, each tinted with
 * the theme's onSurfaceVariant color so it follows the active color scheme.
 */
package com.seldaro.communication.task.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Shared icon contents used by the task card's action buttons.
 */
internal object ComposableSingletonsTaskCardKt {
    /**
     * Declared once on an object, so every caller gets this same lambda instance to use as button
     * content.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "More",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
