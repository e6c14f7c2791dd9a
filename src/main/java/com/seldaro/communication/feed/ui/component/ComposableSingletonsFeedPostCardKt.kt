/*
 * Holds one composable lambda, created once with the object, that draws the vertical-dots overflow
 * icon tinted with the theme's onSurfaceVariant colour and labelled "More" for accessibility
 * services.
 */
package com.seldaro.communication.feed.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsFeedPostCardKt {
    // Overflow-menu icon shown on a feed post card
    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "More",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
