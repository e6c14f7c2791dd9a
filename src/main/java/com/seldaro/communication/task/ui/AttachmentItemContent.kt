/*
 * Renders one attachment tile for a lazy list. invoke takes the item scope and an index, looks the
 * entry up in items, and draws a fixed-size rounded square. The square holds a centered image icon
 * and a small circular remove button pinned to its top-end corner. Sizes, shapes and colors come
 * from SeldaroDesignSystem and the Material color scheme, so the tile follows the current theme.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.seldaro.ui.theme.SeldaroDesignSystem

internal class AttachmentItemContent(
    private val items: List<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // Direct indexing throws IndexOutOfBoundsException for an index outside items, so callers
        // must pass a position within the list.
        val attachment = items[index]
        val ds = SeldaroDesignSystem
        Box(
            modifier = Modifier.size(ds.spacing.rowHeight).clip(ds.shapes.small).background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "Attachment",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(ds.spacing.xxxl)
            )
            // Box draws this child after the image icon, so the circle sits on top of it, and
            // padding xxs keeps it off the tile edge.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(ds.spacing.xxs).size(ds.spacing.lg).clip(
                    CircleShape
                ).background(
                    MaterialTheme.colorScheme.primary
                ).clickable(onClick = AttachmentRemoveClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Remove",
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.size(ds.spacing.md)
                )
            }
        }
    }
}
