/*
 * Fills an area sized by the caller with a muted background and centers a camera icon in it, with
 * an optional caption under the icon.
 */
package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Size and position come entirely from modifier; the background is chained after it, so it covers
 * whatever bounds the caller sets.
 */
@Composable
fun CallVideoSurfacePlaceholder(
    label: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(SeldaroDesignSystem.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = null,
                modifier = Modifier.size(SeldaroDesignSystem.icons.hero),
                tint = SeldaroDesignSystem.colorScheme.onSurfaceVariant,
            )
            // A blank label such as "" or "  " drops both the caption and its spacer, so the icon
            // sits alone in the center with no extra gap below it.
            if (label.isNotBlank()) {
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = label,
                    color = SeldaroDesignSystem.colorScheme.onSurfaceVariant,
                    style = SeldaroDesignSystem.typography.labelSmall,
                )
            }
        }
    }
}
