package com.seldaro.communication.event.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * A composable lambda, so the tint comes from the theme in effect where the icon is emitted.
 */
private val shareIcon = @Composable {
    Icon(
        Icons.Default.Share,
        "Share",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private val moreIcon = @Composable {
    Icon(
        Icons.Default.MoreVert,
        "More",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
