package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.GeneratedMedia
import com.seldaro.ai.ai.MediaKind
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/**
 * Frame cap shared by a generated image and the generated media card, so both fill the same
 * space in chat.
 */
private val GeneratedImageMaxEdge = 320.dp

/** The generated image itself, capped to [GeneratedImageMaxEdge]. */
@Composable
private fun GeneratedImageContent(bitmap: ImageBitmap) {
    // A wrapping frame capped on both edges; [ContentScale.Fit] renders within whatever size
    // that frame takes.
    Image(
        bitmap = bitmap,
        contentDescription = "Generated image",
        modifier = Modifier
            .widthIn(max = GeneratedImageMaxEdge)
            .heightIn(max = GeneratedImageMaxEdge),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Chat card for generated media: a wrapping surface with a kind icon, a kind label and the raw
 * [GeneratedMedia.mediaType] line. When [playable] is set and an [onPlay] handle is given, the
 * icon becomes a play button; otherwise it stays purely presentational.
 *
 * The card shares the generated image's frame cap ([GeneratedImageMaxEdge]).
 */
@Composable
private fun GeneratedMediaCard(
    media: GeneratedMedia,
    playable: Boolean,
    onPlay: ((GeneratedMedia) -> Unit)?,
) {
    Surface(
        shape = RoundedCornerShape(AiRadius.md),
        color = AiTheme.colors.panelAlt,
        border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
    ) {
        // Padding comes before the width cap, so the cap bounds the content and the whole card can
        // reach GeneratedImageMaxEdge plus twice AiSpacing.sm.
        Row(
            modifier = Modifier
                .padding(AiSpacing.sm)
                .widthIn(max = GeneratedImageMaxEdge),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both conditions are required: a playable item with no handler, or a handler on a
            // non-playable item, falls back to the plain kind icon.
            if (playable && onPlay != null) {
                // A playback handle makes the icon tappable; the click lambda is remembered so it
                // stays stable across recompositions.
                Surface(
                    shape = RoundedCornerShape(AiRadius.pill),
                    color = AiTheme.colors.accent,
                ) {
                    // Keyed on both onPlay and media, so a new handler or a different item
                    // rebuilds the lambda instead of playing a stale one.
                    val playClick = remember(onPlay, media) { { onPlay(media) } }
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Play",
                        tint = AiTheme.colors.onAccent,
                        modifier = Modifier
                            .seldaroPress(onClick = playClick)
                            .padding(AiSpacing.xs)
                            .size(AiSpacing.lg),
                    )
                }
            } else {
                // Left without a content description because the label beside it already names the
                // kind.
                Icon(
                    imageVector = mediaKindIcon(mediaKindOf(media)),
                    contentDescription = null,
                    tint = AiTheme.colors.textSecondary,
                    modifier = Modifier.size(AiSpacing.xl),
                )
            }
            // Weight makes the text column take only the width left after the icon, so long labels
            // ellipsize inside the capped row instead of pushing the icon out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = generatedMediaLabel(media),
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The media type is shown as given, with no parsing; overlong values are cut to
                // one ellipsized line.
                Text(
                    text = media.mediaType,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Coarse [MediaKind] of a generated media item. */
private fun mediaKindOf(item: GeneratedMedia): MediaKind = item.kind

/** Label for a generated media item, by its [MediaKind]. */
private fun generatedMediaLabel(item: GeneratedMedia): String = when (item.kind) {
    // The when has no else branch, so adding a MediaKind value fails to compile here until it gets
    // a label.
    MediaKind.IMAGE -> "Generated image"
    MediaKind.AUDIO -> "Generated audio"
    MediaKind.VIDEO -> "Generated video"
    MediaKind.DOCUMENT -> "Generated document"
}
