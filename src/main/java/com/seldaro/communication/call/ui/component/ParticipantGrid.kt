package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * A responsive grid that gives every remote track of a call its own tile — video and audio alike.
 *
 * When a track is video (or screen-share) the tile renders it via [VideoRenderer]; audio-only tracks
 * get a label-initial avatar on `surfaceContainerHigh` using the `secondaryContainer` colour pair.
 *
 * The grid is stateless. It is driven entirely by [remoteTracks], so it reflows as the list changes.
 *
 * There are no literal colours or sizes here: every tone comes from the `colorScheme`, every radius
 * from `shapes`, every gap from `spacing` and every icon size from `icons`.
 *
 * @param remoteTracks every remote track currently delivered to this client; each one gets its own tile.
 * @param modifier Optional [Modifier] applied to the root grid container.
 */
@Composable
fun ParticipantGrid(
    remoteTracks: List<RemoteTrack>,
    modifier: Modifier = Modifier,
) {
    val spacing = SeldaroDesignSystem.spacing

    if (remoteTracks.isEmpty()) {
        // No remote participant yet. Render an empty surface with a centred acknowledgement
        // rather than a zero-size grid.
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Filled.Group,
                    contentDescription = null,
                    modifier = Modifier.size(SeldaroDesignSystem.icons.hero),
                    tint = SeldaroDesignSystem.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(spacing.sm))
                Text(
                    text = "Waiting for others to join…",
                    color = SeldaroDesignSystem.colorScheme.onSurfaceVariant,
                    style = SeldaroDesignSystem.typography.bodyMedium,
                )
            }
        }
        // The grid code below is skipped when nothing has arrived, so the empty state never
        // renders a Column with no rows.
        return
    }

    // A square-ish responsive grid: 1 column for a lone participant, 2 for up to 4, 3 up to 9, then 4.
    val columns = columnCountFor(remoteTracks.size)
    // chunked needs a positive size, which columnCountFor guarantees. For example, 5 tracks give 3
    // columns and rows of sizes [3, 2]; 10 tracks give 4 columns and rows [4, 4, 2].
    val rows = remoteTracks.chunked(columns)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        // Every row is weighted 1f, so rows split the height equally whatever their tile count.
        rows.forEach { rowTracks ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // Tiles are weighted equally and fill the row height, which keeps every tile in a
                // row the same size.
                rowTracks.forEach { track ->
                    ParticipantTile(
                        track = track,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
                // Pad out a short final row so trailing tiles keep the column width, matching the
                // full rows instead of independently expanding to fill remaining space.
                repeat(columns - rowTracks.size) {
                    // Each spacer takes the same weight as a tile. In the [3, 2] example, the
                    // second row's two tiles keep a third of the width each instead of growing to
                    // half.
                    Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}

/**
 * A single participant tile: renders [track] as video via [VideoRenderer] when the track carries
 * visual media, or as a label-initial avatar for an audio-only participant, with the participant id
 * shown over the tile.
 *
 * All styling is token-driven: `surfaceContainerHigh` body, the `secondaryContainer` colour pair for
 * the audio avatar, `labelSmall` for the participant id strip.
 */
@Composable
private fun ParticipantTile(
    track: RemoteTrack,
    modifier: Modifier = Modifier,
) {
    val shapes = SeldaroDesignSystem.shapes
    val spacing = SeldaroDesignSystem.spacing

    // A screen-share is still a visual stream and routes through the same VideoRenderer path,
    // so the tile treats VIDEO and SCREEN alike.
    val isVisual = track.kind == TrackKind.VIDEO || track.kind == TrackKind.SCREEN

    // A blank participant id falls back to a fixed word, so the chip always has text and the
    // avatar always has an initial to show.
    val label = track.participantId.ifBlank { "Participant" }

    // The clip comes before the background so the tile colour and any video are both cut to the
    // large shape.
    Box(
        modifier = modifier
            .clip(shapes.large)
            .background(SeldaroDesignSystem.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws children in order, so the media goes first and the label chip added afterwards
        // sits on top of it.
        if (isVisual) {
            VideoRenderer(track = track, mirror = false, modifier = Modifier.fillMaxSize())
        } else {
            AudioAvatarTile(label = label, modifier = Modifier.fillMaxSize())
        }

        // The participant id overlaid at the bottom-start.
        ParticipantLabelChip(
            label = label,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(spacing.sm),
        )
    }
}

/**
 * An audio-only participant placeholder: a `secondaryContainer` circular avatar carrying the initial
 * of [label] in on-`secondaryContainer` `headlineSmall`, falling back to a person glyph when the label
 * is blank.
 */
@Composable
private fun AudioAvatarTile(
    label: String,
    modifier: Modifier = Modifier,
) {
    val spacing = SeldaroDesignSystem.spacing

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes before the background so the avatar colour is drawn only inside the
        // circle.
        Box(
            modifier = Modifier
                .size(spacing.celebration)
                .clip(SeldaroDesignSystem.shapes.circle)
                .background(SeldaroDesignSystem.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // Trimming first keeps leading whitespace from becoming the initial. The result is
            // null only when the label is empty after trimming, which selects the glyph branch
            // below.
            val initial = label.trim().firstOrNull()?.uppercaseChar()?.toString()
            if (initial != null) {
                Text(
                    text = initial,
                    color = SeldaroDesignSystem.colorScheme.onSecondaryContainer,
                    style = SeldaroDesignSystem.typography.headlineSmall,
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(SeldaroDesignSystem.icons.xl),
                    tint = SeldaroDesignSystem.colorScheme.onSecondaryContainer,
                )
            }
        }
    }
}

/**
 * The participant id overlaid on a tile, as a compact translucent scrim pill with `inverseOnSurface`
 * content.
 */
@Composable
private fun ParticipantLabelChip(
    label: String,
    modifier: Modifier = Modifier,
) {
    val spacing = SeldaroDesignSystem.spacing

    Surface(
        modifier = modifier,
        shape = SeldaroDesignSystem.shapes.pill,
        color = SeldaroDesignSystem.colorScheme.scrim.copy(alpha = SCRIM_LABEL_ALPHA),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = spacing.sm, vertical = spacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Mic,
                contentDescription = null,
                modifier = Modifier.size(SeldaroDesignSystem.icons.xs),
                tint = SeldaroDesignSystem.colorScheme.inverseOnSurface,
            )
            // Long ids are cut to one ellipsised line so the chip stays compact over the tile.
            Text(
                text = label,
                color = SeldaroDesignSystem.colorScheme.inverseOnSurface,
                style = SeldaroDesignSystem.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Scrim opacity behind the participant-id chip — a translucent backdrop, not an opaque block. */
private const val SCRIM_LABEL_ALPHA: Float = 0.55f

/**
 * Picks a column count for a [count]-participant grid so the layout stays roughly square as it grows:
 * one full-bleed column for a lone participant, two from 2–4, three from 5–9, and four beyond that.
 */
private fun columnCountFor(count: Int): Int = when {
    // Zero and negative counts also land here, so the result is always at least 1 and chunked
    // never receives 0.
    count <= 1 -> 1
    count <= 4 -> 2
    count <= 9 -> 3
    else -> 4
}
