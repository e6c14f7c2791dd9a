/*
 * Renders a single centred placeholder line for a feed with no posts.
 */
package com.seldaro.communication.feed.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.ui.theme.SeldaroDesignSystem

/** Shown in place of the list when the selected channel has no posts. */
@Composable
internal fun EmptyFeedState() {
    // The text fills the width so that TextAlign.Center centres it across the list. Huge padding
    // on every side gives it room, and onSurfaceVariant keeps it visually secondary.
    Text(
        text = "No posts yet",
        modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.huge),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
