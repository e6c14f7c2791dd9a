package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.MediaAttachment
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

// Player for generated media, reachable from any composable; the default
// silently no-ops.
val LocalGeneratedMediaPlayer = staticCompositionLocalOf<GeneratedMediaPlayer> {
    // Callers can invoke the player without checking for a provider; with none provided, a request
    // does nothing.
    GeneratedMediaPlayer { /* no player provided — ignore */ }
}

/**
 * A single staged attachment shown as a chip: kind icon, name and media type.
 * When onRemove is given, a close icon removes the attachment.
 */
@Composable
fun MediaAttachmentChip(
    attachment: MediaAttachment,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
    onPreview: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .padding(horizontal = AiSpacing.sm, vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        // The name text beside the icon already identifies the attachment, so the icon stays
        // decorative.
        Icon(
            imageVector = mediaKindIcon(attachment.kind),
            contentDescription = null,
            tint = AiTheme.colors.textSecondary,
            modifier = Modifier.size(AiSpacing.lg)
        )
        Column {
            // A null name falls back to the lowercased kind name, so the first line is never
            // blank.
            Text(
                text = attachment.name ?: attachment.kind.name.lowercase(),
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = AiTheme.type.caption,
                modifier = Modifier.widthIn(max = 160.dp)
            )
            // Both lines share the single-line, 160dp cap, so a long name or media type ellipsizes
            // instead of widening the chip.
            Text(
                text = attachment.mediaType,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = AiTheme.type.caption,
                modifier = Modifier.widthIn(max = 160.dp)
            )
        }
        // Without onRemove, the chip is read-only and shows no close control.
        if (onRemove != null) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove attachment",
                tint = AiTheme.colors.textSecondary,
                modifier = Modifier
                    .seldaroPress(onClick = { onRemove() })
                    .size(AiSpacing.md)
            )
        }
    }
}
