/*
 * Holds fixed composable lambdas for the task detail screen. Each one lives in an object property,
 * so the same instance is reused on every recomposition. The LazyItemScope ones can only be item
 * content inside a lazy list, while those without a receiver fit any composable slot. None of them
 * takes parameters or holds state. Colours and type come from MaterialTheme when each lambda runs,
 * so they follow the current theme, and sizes come from SeldaroDesignSystem.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.seldaro.ui.theme.SeldaroDesignSystem

@Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming")
internal object ComposableSingletonsTaskDetailScreenKt {
    /**
     * Gives a muted small caption in onSurfaceVariant with labelSmall, and its text is fixed, so
     * it shows no count or other task data.
     */
    internal val subtasksHeader:
        @Composable
        LazyItemScope.() -> Unit =
        {
            Text(
                "Subtasks",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

    /**
     * Makes a square tile whose side is rowHeight, clipped and outlined with the same small shape
     * so the outline follows the clipped corners, in onSurfaceVariant at 30% alpha. The Add icon
     * is centred and sized to sectionGap inside the tile.
     */
    internal val addAttachmentTile: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .size(SeldaroDesignSystem.spacing.rowHeight)
                        .clip(SeldaroDesignSystem.shapes.small)
                        .border(
                            width = SeldaroDesignSystem.spacing.none,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                            shape = SeldaroDesignSystem.shapes.small,
                        ).clickable {
                            // Clicking the tile does nothing.
                        },
                contentAlignment = Alignment.Center,
                content = {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Add attachment",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.sectionGap),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
            )
        }

    /**
     * Draws a divider at the default Material thickness in onSurfaceVariant at 20% alpha, then an
     * md gap, so the next item starts md below the line. The line and the gap share one lazy item
     * and scroll together.
     */
    internal val sectionDivider:
        @Composable
        LazyItemScope.() -> Unit =
        {
            val dividerModifier = Modifier
            val dividerThickness = DividerDefaults.Thickness
            val dividerColor =
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
            HorizontalDivider(
                modifier = dividerModifier,
                thickness = dividerThickness,
                color = dividerColor,
            )
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
        }

    /**
     * Emits only empty vertical space of height fabBottomSafe, with no content and no click
     * handling.
     */
    internal val fabBottomSpacer:
        @Composable
        LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.fabBottomSafe))
        }

    /**
     * Has no size modifier, so the icon keeps the Material default size, and screen readers
     * announce it as Camera.
     */
    internal val cameraIcon:
        @Composable
        () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = "Camera",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Uses the same muted tint and default size as the camera icon and differs only in image and
     * description.
     */
    internal val attachIcon:
        @Composable
        () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.AttachFile,
                contentDescription = "Attach",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Sets no colour, so the text takes the content colour supplied by the composable around it.
     */
    internal val commentPlaceholder:
        @Composable
        () -> Unit =
        {
            Text(
                "Ask a question or post an update...",
                style = MaterialTheme.typography.labelSmall,
            )
        }

    /**
     * Unlike the other icons here, it is tinted onPrimary and sized to spacing.xl, so it reads
     * against a primary-coloured surface.
     */
    internal val sendIcon:
        @Composable
        () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Send",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
}
