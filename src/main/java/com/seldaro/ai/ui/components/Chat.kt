/*
 * Renders a chat transcript in Compose: it keeps a lazy list at its newest entry, draws each
 * message by role, and shows image thumbnails, attachment chips, generated media, tool-call cards
 * and an approval banner. MessageBubble dispatches by role; an assistant message becomes Markdown
 * text, generated media and one ToolCallCard per call, and each card builds a status badge, sorted
 * argument rows and a collapsible result. Image loading and media playback come from two
 * composition locals that callers can override. Bitmaps decode in LaunchedEffects on
 * Dispatchers.Default, keyed on the image id or payload. Expand flags are held with remember, so
 * they reset when their composable leaves composition.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.filter
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.SubdirectoryArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import com.seldaro.ui.component.premium.seldaroPress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ai.model.MessageImage
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image as ImageIcon
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ai.ai.MediaAttachment
import com.seldaro.ai.ai.MediaKind
import com.seldaro.ai.ai.GeneratedMedia
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.model.GroundingCitation
import com.seldaro.ai.ui.theme.StatusTone
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import com.seldaro.ai.model.ToolCallInfo
import com.seldaro.ai.model.ToolCallStatus
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.filled.PanTool


/**
 * Keeps the list pinned to the newest message. While the list is being scrolled, the pin is
 * updated to whether the last item is on screen; new items and growing stream text scroll the
 * list to its end as long as it is pinned.
 */
@Composable
fun StickToBottomEffect(
    listState: LazyListState,
    itemCount: Int,
    /** Live stream text so the tail keeps following while a reply grows within one item. */
    streamText: String = "",
) {
    // The pin starts true, so the first items scroll into view before any user scroll has
    // happened; it is held with remember, so it starts over as true if this effect leaves
    // composition and is composed again.
    var stickToBottom by remember { mutableStateOf(true) }
    // snapshotFlow emits the current value when collection starts, which is false for an idle
    // list, so the pin is recomputed once at launch, and that gives true while nothing is laid
    // out. The scrolls made by scrollToEnd also set isScrollInProgress, so the pin is checked
    // again when they finish, and because they reach the end it stays set. The effect is keyed on
    // listState, so a new state object restarts the collector.
    LaunchedEffect(listState) {
        // Only scroll ends are sampled, so the pin changes only when a scroll settles and holds
        // while the list is idle.
        snapshotFlow { listState.isScrollInProgress }
            .filter { !it }
            .collect { stickToBottom = listState.isViewingLastItem() }
    }
    // New items animate to the end while pinned.
    LaunchedEffect(itemCount) {
        // Keyed on itemCount, so this runs at first composition and on every count change, a drop
        // included; a new count cancels an animation still running for the previous count. When
        // the pin is false because the user scrolled up, new items leave the list where it is.
        if (itemCount > 0 && stickToBottom) listState.scrollToEnd(itemCount, animate = true)
    }
    // Streaming text jumps to the end instantly while pinned.
    LaunchedEffect(streamText) {
        // Each change of streamText cancels the previous run and starts a new one, so only the
        // jump for the latest text completes. Empty text moves nothing. The itemCount used here is
        // the value captured when this run started; scrollToEnd takes the larger of it and the
        // laid-out count.
        if (streamText.isNotEmpty() && stickToBottom) {
            listState.scrollToEnd(itemCount, animate = false)
        }
    }
}

/** True when the last item is at least partly on screen, or nothing is laid out yet. */
private fun LazyListState.isViewingLastItem(): Boolean {
    val info = layoutInfo
    // With no visible item, for example an empty list or one not yet measured, the answer is true,
    // which keeps the pin set until real layout exists. Example: with 10 items, a last visible
    // index of 9 gives true and an index of 8 gives false; an item only partly on screen still
    // counts as visible.
    val last = info.visibleItemsInfo.lastOrNull() ?: return true
    return last.index >= info.totalItemsCount - 1
}

/**
 * Scrolls to the last item, then, if the last visible item still extends past the viewport end,
 * scrolls further by that overflow.
 */
private suspend fun LazyListState.scrollToEnd(itemCount: Int, animate: Boolean) {
    // Use the larger of the laid-out and the known item count.
    val target = (maxOf(layoutInfo.totalItemsCount, itemCount) - 1).coerceAtLeast(0)
    // Example: if the layout reports 5 items while itemCount is 7, the target is index 6; if both
    // are zero, -1 is raised to 0. An instant jump completes in one step, while the animated
    // scroll runs over several frames and is cancelled if a newer run of the calling effect
    // starts.
    if (animate) animateScrollToItem(target) else scrollToItem(target)
    // Re-read the layout after the scroll and shift by whatever still overflows the viewport end.
    val info = layoutInfo
    // If nothing is visible after the scroll, there is no tail to measure and the function ends
    // after the first scroll.
    val tail = info.visibleItemsInfo.lastOrNull() ?: return
    // scrollToItem puts the target's top at the viewport start, so an item taller than the
    // viewport still hangs past the end. Example: a tail offset of 0, a size of 1500 and a
    // viewport end of 1000 give a shortfall of 500, and scrolling to the same index with an offset
    // of 500 lines the item's bottom up with the viewport end. A shortfall of zero or less means
    // the tail already fits, and nothing more happens.
    val shortfall = (tail.offset + tail.size) - info.viewportEndOffset
    if (shortfall > 0) scrollToItem(target, shortfall)
}

/** Role-aware chat bubble composed from message primitives. */
@Composable
fun MessageBubble(message: AgentMessage, modifier: Modifier = Modifier) {
    // Each MessageRole value has its own branch, and the caller's modifier is passed unchanged to
    // whichever bubble is chosen, so spacing added by the list lands on that bubble's outer
    // container.
    when (message.role) {
        MessageRole.USER -> UserBubble(message, modifier)
        MessageRole.ASSISTANT -> AssistantBubble(message, modifier)
        MessageRole.TOOL -> ToolResultBubble(message, modifier)
        // System messages carrying a citation render as a chip, otherwise as plain system text.
        MessageRole.SYSTEM ->
            message.grounding?.let { GroundingChip(it, modifier) } ?: SystemBubble(message.content, modifier)
    }
}

@Composable
private fun UserBubble(message: AgentMessage, modifier: Modifier = Modifier) {
    // The row fills the width and pushes the bubble to the end, so user messages sit on the
    // trailing side, capped at 500dp wide, with the small bottom-end radius as the corner toward
    // that side.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Surface(
            shape = RoundedCornerShape(
                topStart = AiRadius.xl, topEnd = AiRadius.xl, bottomStart = AiRadius.xl, bottomEnd = AiRadius.xs,
            ),
            color = AiTheme.colors.accent,
            modifier = Modifier.widthIn(max = 500.dp),
        ) {
            // Images, then attachment chips, then text are each drawn only when present, so the
            // spacedBy gap appears only between parts that exist; a message with none of the three
            // leaves just a padded, empty accent surface.
            Column(Modifier.padding(AiSpacing.md), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // No onRemove is passed, so thumbnails in a sent message get no close button; the
                // attachment chips on the next line are not removable either.
                if (message.images.isNotEmpty()) MessageImageStrip(message.images)
                if (message.attachments.isNotEmpty()) MediaAttachmentChips(message.attachments)
                if (message.content.isNotEmpty()) {
                    SelectionContainer {
                        Text(message.content, color = AiTheme.colors.onAccent, style = AiTheme.type.body)
                    }
                }
            }
        }
    }
}

// The assistant's chat bubble: its text, generated media and tool-call cards in a column.
@Composable
private fun AssistantBubble(message: AgentMessage, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // The text surface is skipped when the content is empty, so a reply made only of tool
        // calls or media shows those parts with no empty bubble above them.
        if (message.content.isNotEmpty()) {
            Surface(
                shape = RoundedCornerShape(topStart = AiRadius.xl, topEnd = AiRadius.xl, bottomEnd = AiRadius.xl, bottomStart = AiRadius.xs),
                color = AiTheme.colors.panelAlt,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
            ) {
                SelectionContainer {
                    MarkdownText(
                        text = message.content,
                        style = AiTheme.type.bodyRead,
                        modifier = Modifier.padding(AiSpacing.md),
                    )
                }
            }
        }

        if (message.generatedMedia.isNotEmpty()) {
            GeneratedMediaView(message.generatedMedia)
        }

        // Cards are emitted in list order without keys, so each card's remembered expand flag and
        // border animation belong to a position; if the list is reordered, that state stays with
        // the position rather than with the tool call.
        message.toolCalls.forEach { tool -> ToolCallCard(tool) }

    }
}

/**
 * Tool result display. Collapsed by default.
 * Shows tool name as label above a compact result block.
 */
@Composable
private fun ToolResultBubble(
    message: AgentMessage,
    modifier: Modifier = Modifier,
) {
    // The flag lives in remember rather than rememberSaveable, so it goes back to collapsed
    // whenever this bubble leaves composition, for example when a lazy list disposes it after it
    // scrolls away.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.padding(start = AiSpacing.md),
    ) {
        // The toggle is attached to the whole header row through seldaroPress, so the chevron,
        // arrow and both labels form one target; the chevron's content description changes with
        // the state.
        Row(
            modifier = Modifier
                .seldaroPress(
                    onClick = { expanded = !expanded },
                )
                .padding(vertical = AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Collapse tool result" else "Expand tool result",
                modifier = Modifier.size(16.dp),
                tint = AiTheme.colors.textSecondary,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            Icon(
                imageVector = Icons.Default.SubdirectoryArrowRight,
                contentDescription = "Tool result",
                modifier = Modifier.size(12.dp),
                tint = AiTheme.colors.textSecondary,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            // A null tool name shows the fallback "tool", so the header always reads as a name
            // followed by "result".
            Text(
                text = message.toolName ?: "tool",
                color = AiTheme.colors.textSecondary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            Text(
                text = "result",
                color = AiTheme.colors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (expanded) {
            // The expanded result box is capped at 200dp high and takes the full width; nothing is
            // drawn for the body while collapsed.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 200.dp),
                shape = RoundedCornerShape(AiRadius.sm),
                color = AiTheme.colors.panelAlt,
            ) {
                SelectionContainer {
                    // horizontalScroll gives the text unbounded width, so long lines of output
                    // stay on one line and scroll sideways instead of wrapping.
                    Text(
                        text = message.content,
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(AiSpacing.sm),
                        style = AiTheme.type.codeSmall,
                    )
                }
            }
        }
    }
}

/**
 * Provides the [MessageImageLoader] used by chat image composables; defaults to
 * [ResidentImageLoader].
 */
val LocalMessageImageLoader: ProvidableCompositionLocal<MessageImageLoader> =
    staticCompositionLocalOf { ResidentImageLoader }

/** System/notice line — quiet, centered, muted. */
@Composable
private fun SystemBubble(text: String, modifier: Modifier = Modifier) {
    // The text fills the width, so the centred alignment centres it across the whole list row; the
    // vertical padding separates it from neighbouring bubbles.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = AiTheme.colors.textSecondary,
        textAlign = TextAlign.Center,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AiSpacing.xs),
    )
}

/** Horizontally scrolling row of image thumbnails; each gets a remove action only when [onRemove] is set. */
@Composable
fun MessageImageStrip(
    images: List<MessageImage>,
    modifier: Modifier = Modifier,
    onRemove: ((String) -> Unit)? = null,
) {
    val scrollState = rememberScrollState()
    Row(
        modifier = modifier.horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Each thumbnail's remove lambda is remembered with the callback and the image as keys, so
        // it is rebuilt only when either changes; it reports the image id, not the position. With
        // onRemove null, every thumbnail gets null and shows no close button.
        images.forEach { image ->
            MessageImageThumbnail(
                image = image,
                onRemove = onRemove?.let { remove ->
                    remember(remove, image) {
                        { remove(image.id) }
                    }
                },
            )
        }
    }
}

/**
 * One 72dp size is used for the surface, the decoded image and the placeholder column, so a
 * thumbnail keeps the same footprint before and after decoding.
 */
private val ImageThumbnailSize = 72.dp


/**
 * Thumbnail for an attached message image. The image path is resolved through
 * [LocalMessageImageLoader] and decoded off the main thread; until a bitmap is available the
 * media type and, once resolved, the byte size are shown. A non-null [onRemove] adds a remove
 * button in the top-end corner.
 */
@Composable
fun MessageImageThumbnail(
    image: MessageImage,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
) {
    val loader = LocalMessageImageLoader.current
    // Both state holders are keyed on image.id: a thumbnail given a different id starts again with
    // no bitmap and resolved false, while a new MessageImage carrying the same id keeps what was
    // already loaded.
    var bitmap by remember(image.id) { mutableStateOf<ImageBitmap?>(null) }
    var resolved by remember(image.id) { mutableStateOf(false) }
    // The effect is keyed only on image.id, so a different loader provided later does not restart
    // a load already done; the loader captured at launch is the one used.
    LaunchedEffect(image.id) {
        // A null or blank path skips decoding and leaves the bitmap null; otherwise
        // decodeMessageImageThumbnail runs on Dispatchers.Default, away from the main thread.
        val path = loader.load(image)
        bitmap = if (path.isNullOrBlank()) null else {
            withContext(Dispatchers.Default) { decodeMessageImageThumbnail(path) }
        }
        // resolved is set after either outcome, so the placeholder's size line switches from the
        // ellipsis to the formatted byte size once the attempt has ended, even when no bitmap came
        // out of it.
        resolved = true
    }
    Box(modifier = modifier) {
        Surface(
            modifier = Modifier
                .size(ImageThumbnailSize),
            shape = RoundedCornerShape(AiRadius.sm),
            color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
        ) {
            // Copying the delegated state into a local value lets the null check smart-cast, which
            // a delegated variable does not allow.
            val decoded = bitmap
            if (decoded != null) {
                Image(
                    bitmap = decoded,
                    contentDescription = "Attached image",
                    modifier = Modifier.size(ImageThumbnailSize),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The placeholder stays in place whenever there is no bitmap, both while loading
                // and after a skipped or unsuccessful decode.
                Column(
                    modifier = Modifier
                        .size(ImageThumbnailSize)
                        .padding(AiSpacing.xs),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.ImageIcon,
                        contentDescription = null,
                        modifier = Modifier.size(AiSpacing.xl),
                        tint = AiTheme.colors.textTertiary,
                    )
                    // The part after the slash is uppercased with Locale.ROOT, so the result does
                    // not depend on the device locale: "image/png" becomes "PNG", and a value
                    // without a slash is shown whole, uppercased.
                    Text(
                        text = image.mediaType.substringAfter('/').uppercase(Locale.ROOT),
                        color = AiTheme.colors.textSecondary,
                        maxLines = 1,
                        style = AiTheme.type.caption,
                    )
                    Text(
                        text = if (resolved) {
                            // formatImageBytes shows a dash when byteSize is zero or less, so a
                            // size that was never recorded still gives a short label.
                            formatImageBytes(image.byteSize)
                        } else {
                            "…"
                        },
                        color = AiTheme.colors.textTertiary,
                        style = AiTheme.type.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // The close button is laid over the thumbnail's top-end corner inside the Box, so it does
        // not enlarge the 72dp footprint.
        if (onRemove != null) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd),
                shape = RoundedCornerShape(AiRadius.pill),
                color = AiTheme.colors.panel,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
            ) {
                // seldaroPress comes before the padding, so the press area includes the padding
                // around the small icon, not just the icon itself.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Remove attached image",
                    modifier = Modifier
                        .seldaroPress(onClick = { onRemove() })
                        .padding(AiSpacing.xs)
                        .size(AiSpacing.md),
                    tint = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

private fun messageImageThumbnailLambda1(it: MutableState<ImageBitmap?>): ImageBitmap? = it.value
private fun messageImageThumbnailLambda4(it: MutableState<Boolean>): Boolean = it.value
private fun messageImageThumbnailLambda5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Units are 1024-based and whole below one megabyte. Examples: 512 gives "512 B"; 1536 gives "1
 * KB" because integer division drops the half; 1572864 gives 15 tenths, "1.5 MB"; 2500000 gives 23
 * tenths, "2.3 MB", truncated rather than rounded. Zero or negative sizes give a dash.
 */
private fun formatImageBytes(bytes: Long): String {
    if (bytes <= 0) return "—"
    if (bytes < 1024) return "$bytes B"
    if (bytes < 1024L * 1024L) return "${bytes / 1024} KB"
    val tenths = bytes * 10 / (1024L * 1024L)
    return "${tenths / 10}.${tenths % 10} MB"
}

/**
 * The when has no else branch, so a new MediaKind value will not compile until it gets an icon
 * here; generatedMediaLabel below has the same property.
 */
@Composable
private fun mediaKindIcon(kind: MediaKind): ImageVector = when (kind) {
    MediaKind.IMAGE -> Icons.Default.Image
    MediaKind.AUDIO -> Icons.Default.MusicNote
    MediaKind.VIDEO -> Icons.Default.Movie
    MediaKind.DOCUMENT -> Icons.Default.Description
}

/** Compact horizontally scrolling row of attachment chips, optionally removable. */
@Composable
fun MediaAttachmentChips(
    attachments: List<MediaAttachment>,
    modifier: Modifier = Modifier,
    onRemove: ((Int) -> Unit)? = null
) {
    // An empty list returns before the Row, so no spacing, no scroll state and no empty row is
    // added.
    if (attachments.isEmpty()) return
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // The remove lambda is remembered per position with the callback and index as keys and
        // reports the index, not the attachment; after a removal the remaining chips shift and
        // each reports its position in the current list.
        attachments.forEachIndexed { index, attachment ->
            MediaAttachmentChip(
                attachment,
                onRemove = onRemove?.let { remove -> remember(remove, index) { { remove(index) } } }
            )
        }
    }
}


// Player for generated media, reachable from any composable; the default
// silently no-ops.
val LocalGeneratedMediaPlayer = staticCompositionLocalOf<GeneratedMediaPlayer> {
    // Because the local is static, reads are not tracked one by one: providing a different player
    // recomposes everything under the provider, not just the composables that read it.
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
    // The padding is applied after the caller's modifier, so any background or press handling the
    // caller adds covers the padded area too.
    Row(
        modifier = modifier
            .padding(horizontal = AiSpacing.sm, vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        Icon(
            imageVector = mediaKindIcon(attachment.kind),
            contentDescription = null,
            tint = AiTheme.colors.textSecondary,
            modifier = Modifier.size(AiSpacing.lg)
        )
        Column {
            // A null name falls back to the lowercased kind, for example "audio". Both lines are
            // single, unwrapped, ellipsized and capped at 160dp, so a long file name or media type
            // cannot widen the chip past that.
            Text(
                text = attachment.name ?: attachment.kind.name.lowercase(),
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = AiTheme.type.caption,
                modifier = Modifier.widthIn(max = 160.dp)
            )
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
        if (onRemove != null) {
            // The close icon appears only when onRemove is set; the onPreview parameter plays no
            // part in this layout.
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


@Composable
fun GeneratedMediaView(
    media: List<GeneratedMedia>,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing. The player is read once and shared by every playable card in
    // the column.
    if (media.isEmpty()) return
    val player = LocalGeneratedMediaPlayer.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        media.forEach { item ->
            when (item.kind) {
                MediaKind.IMAGE -> GeneratedImage(item)
                // Audio and video get a playable card whose play lambda is remembered with the
                // player and item as keys; it ignores the argument it receives and plays the
                // captured item. Documents get a card with no play button.
                MediaKind.AUDIO, MediaKind.VIDEO ->
                    GeneratedMediaCard(
                        media = item,
                        playable = true,
                        onPlay = remember(player, item) { { _: GeneratedMedia -> player.play(item) } },
                    )
                MediaKind.DOCUMENT -> GeneratedMediaCard(item, playable = false, onPlay = null)
            }
        }
    }
}

/**
 * Shows the decoded picture when the payload yields one; once decoding has finished
 * without a bitmap, falls back to the media card. Nothing is shown while decoding.
 */
@Composable
private fun GeneratedImage(media: GeneratedMedia) {
    val base64 = media.base64
    // Remember per-media so the decode isn't redone on every recomposition.
    var bitmap by remember(base64) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(base64) { mutableStateOf(false) }

    // A null or blank payload skips decoding and leaves the bitmap null; otherwise
    // decodeGeneratedImage runs on Dispatchers.Default. The failed flag is set once the attempt
    // ends, whatever its outcome, and it only matters when the bitmap is still null, which is what
    // switches the view to the media card.
    LaunchedEffect(base64) {
        bitmap = base64?.takeIf { it.isNotBlank() }?.let { withContext(Dispatchers.Default) { decodeGeneratedImage(it) } }
        failed = true
    }

    // Three outcomes: a null bitmap before the attempt ends draws nothing; a null bitmap
    // afterwards draws the non-playable card; a bitmap draws the picture across the full width,
    // scaled with Fit so its aspect ratio is kept.
    when (val ready = bitmap) {
        null ->
            if (failed) {
                // No bitmap could be recovered: fall back to the card.
                GeneratedMediaCard(media, playable = false, onPlay = null)
            }
        else ->
            Surface(
                shape = RoundedCornerShape(AiRadius.md),
                color = AiTheme.colors.panelAlt,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
            ) {
                Image(
                    bitmap = ready,
                    contentDescription = "Generated image",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
    }
}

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
    // The surface wraps its content; the inner Row, not the surface, carries the 320dp width cap
    // shared with generated images.
    Surface(
        shape = RoundedCornerShape(AiRadius.md),
        color = AiTheme.colors.panelAlt,
        border = BorderStroke(AiRadius.hairline, AiTheme.colors.border),
    ) {
        Row(
            modifier = Modifier
                .padding(AiSpacing.sm)
                .widthIn(max = GeneratedImageMaxEdge),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both conditions are needed: a card marked playable but given a null handle still
            // shows the static kind icon and cannot be tapped.
            if (playable && onPlay != null) {
                // A playback handle makes the icon tappable; the click lambda is remembered so it
                // stays stable across recompositions.
                Surface(
                    shape = RoundedCornerShape(AiRadius.pill),
                    color = AiTheme.colors.accent,
                ) {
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
                // The static path takes its icon from the item's kind, larger than the play
                // button's icon, with no content description.
                Icon(
                    imageVector = mediaKindIcon(mediaKindOf(media)),
                    contentDescription = null,
                    tint = AiTheme.colors.textSecondary,
                    modifier = Modifier.size(AiSpacing.xl),
                )
            }
            // weight(1f) gives the text column whatever width is left after the icon inside the
            // capped row, and both lines end in an ellipsis rather than wrapping.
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
    MediaKind.IMAGE -> "Generated image"
    MediaKind.AUDIO -> "Generated audio"
    MediaKind.VIDEO -> "Generated video"
    MediaKind.DOCUMENT -> "Generated document"
}

/**
 * Inside of the grounding chip: the citation label and scope, and, once [expandedState] is set on
 * a chip that has files, the concrete file list inside a selection container.
 */
@Composable
internal fun GroundingChipContent(
    hasFiles: Boolean,
    citation: GroundingCitation,
    tone: StatusTone,
    expandedState: MutableState<Boolean>,
) {
    // Reading expandedState.value here subscribes this composable to the flag, so a change made by
    // whoever owns the state recomposes the chip content; this function reads the flag and never
    // changes it.
    val expanded = expandedState.value
            Column(
                modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty citation shows the search-off icon and any other the bolt; icon and
                    // label both take the tone's foreground colour.
                    Icon(
                        imageVector = if (citation.isEmpty) Icons.Default.SearchOff else Icons.Default.Bolt,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = tone.fg
                    )
                    Text(
                        text = citation.label(),
                        color = tone.fg,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = AiTheme.type.caption
                    )
                    // A null scope adds nothing; otherwise it follows the label after a middle
                    // dot, in the tertiary colour.
                    citation.scope?.let { scope ->
                        Text(
                            text = "· $scope",
                            color = AiTheme.colors.textTertiary,
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                            style = AiTheme.type.caption
                        )
                    }
                }
                // Only a chip with files can be expanded to show them.
                if (expanded && hasFiles) {
                    // hasFiles comes from the caller rather than from citation.files here. Each
                    // file is one ellipsized, selectable line carrying the test tag
                    // "grounding_file".
                    SelectionContainer {
                        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                            citation.files.forEach { file ->
                                Text(
                                    text = file,
                                    modifier = Modifier.testTag("grounding_file"),
                                    color = AiTheme.colors.textSecondary,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                    style = AiTheme.type.codeSmall
                                )
                            }
                        }
                    }
                }
            }
}

@Composable
fun ToolCallCard(toolCall: ToolCallInfo, modifier: Modifier = Modifier) {
    val colors = AiTheme.colors
    // The border colour animates between statuses: PENDING uses the warning border, DENIED and
    // FAILED the danger border, and every other status the normal border. Example: a change from
    // PENDING to EXECUTING fades from the warning colour to the normal one.
    val borderColor by animateColorAsState(
        targetValue = when (toolCall.status) {
            ToolCallStatus.PENDING -> colors.warning.border
            ToolCallStatus.DENIED, ToolCallStatus.FAILED -> colors.danger.border
            else -> colors.border
        },
    )
    // The card owns the result's expand flag and hands it down with a toggle callback, so
    // ToolCallResultSection holds no state of its own; being held with remember, it resets to
    // collapsed when the card leaves composition.
    var expanded by remember { mutableStateOf(false) }

    // The border is drawn by Modifier.border with the same rounded shape as the surface, so the
    // animated colour follows the corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(AiRadius.hairline, borderColor, RoundedCornerShape(AiRadius.sm)),
        shape = RoundedCornerShape(AiRadius.sm),
        color = colors.panel,
    ) {
        Column(
            modifier = Modifier.padding(AiSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The icon is chosen from the tool name alone, while its tint depends on both
                // status and name through toolCallIconColor.
                Icon(
                    imageVector = toolCallIcon(toolCall.name),
                    contentDescription = "${toolCall.name} tool",
                    modifier = Modifier.size(14.dp),
                    tint = toolCallIconColor(toolCall.status, toolCall.name),
                )
                Text(
                    text = toolCall.name,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer pushes the status badge to the trailing edge whatever the
                // length of the tool name.
                Spacer(Modifier.weight(1f))
                ToolCallStatusBadge(toolCall.status)
            }
            // An empty argument map adds no section, so no spacing gap is left for it.
            if (toolCall.arguments.isNotEmpty()) ToolCallArguments(toolCall.arguments)

            val result = toolCall.result
            // PENDING counts as running here, so a result present while a call still waits for
            // approval is labelled "Streaming…" with a spinner. The result section appears only
            // for a non-null, non-empty result.
            val running = toolCall.status == ToolCallStatus.PENDING ||
                toolCall.status == ToolCallStatus.EXECUTING
            if (!result.isNullOrEmpty()) {
                ToolCallResultSection(
                    result = result,
                    status = toolCall.status,
                    expanded = expanded,
                    onExpandToggle = { expanded = !expanded },
                    isStreaming = running,
                )
            }
        }
    }
}

@Composable
private fun ToolCallArguments(arguments: Map<String, String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Sorting entries by key gives an order that does not depend on the map's own iteration
        // order; the approval banner sorts its parameters the same way.
        for ((key, value) in arguments.entries.sortedBy { it.key }) {
            ToolCallArgumentRow(key = key, value = value)
        }
    }
}

@Composable
private fun ToolCallArgumentRow(key: String, value: String) {
    var expanded by remember { mutableStateOf(false) }
    // Values longer than 80 characters count as long; exactly 80 does not. Example: a
    // 100-character value previews as its first 80 characters plus "...", and that preview is
    // further limited to two lines with an ellipsis.
    val isLong = value.length > 80
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)
        ) {
            Text(
                text = "$key:",
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textSecondary
            )
            if (expanded && isLong) {
                // weight(1f, fill = false) lets the full value take at most the width left after
                // the key without forcing it to fill that width, so the key label stays visible
                // beside it.
                SelectionContainer(modifier = Modifier.weight(1f, fill = false)) {
                    Text(
                        text = value,
                        style = AiTheme.type.codeSmall
                    )
                }
            } else {
                val preview = if (isLong) value.take(80) + "..." else value
                Text(
                    text = preview,
                    style = AiTheme.type.codeSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The toggle link appears only for long values; short values are always shown whole, and
        // the flag has no effect on them.
        if (isLong) {
            Text(
                text = if (expanded) "Show less" else "Show full",
                style = MaterialTheme.typography.labelSmall,
                color = AiTheme.colors.accent,
                modifier = Modifier
                    .seldaroPress { expanded = !expanded }
                    .padding(start = AiSpacing.xs, top = 2.dp, bottom = 2.dp)
            )
        }
    }
}

@Composable
private fun ToolResultBubble(message: UiMessage) {
    val output = message.toolOutput.orEmpty()
    var expanded by rememberSaveable(message.content) { mutableStateOf(false) }
    val isLong = output.length > 160
    val showCollapsed = isLong && !expanded
    val displayedOutput = if (showCollapsed) output.take(160) + "..." else output
    val toolName = message.toolName ?: "tool"
    val statusTokens = AiTheme.colors
    val statusIcon = if (message.toolStatus == "failed") "!" else "✓"
    val statusColor = if (message.toolStatus == "failed") statusTokens.danger.fg else statusTokens.success.fg
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = AiSpacing.xs,
                top = AiSpacing.xs,
                end = AiSpacing.xxl,
                bottom = AiSpacing.xs
            ),
        shape = RoundedCornerShape(AiRadius.md),
        colors = CardDefaults.cardColors(containerColor = statusTokens.panelAlt),
        border = BorderStroke(width = AiRadius.hairline, color = statusColor.copy(alpha = 0.28f))
    ) {
        Column(
            modifier = Modifier.padding(AiSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$statusIcon $toolName",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    color = statusColor
                )
                message.toolDurationMs?.let { duration ->
                    Text(
                        text = formatToolDuration(duration),
                        style = MaterialTheme.typography.labelSmall,
                        color = statusTokens.textTertiary
                    )
                }
            }
            SelectionContainer {
                Text(
                    text = displayedOutput,
                    style = if (message.toolStatus == "failed") AiTheme.type.codeSmall else AiTheme.type.body,
                    color = if (message.toolStatus == "failed") statusTokens.danger.fg else statusTokens.textPrimary
                )
            }
            if (isLong) {
                Text(
                    text = if (showCollapsed) "Show full" else "Show less",
                    style = MaterialTheme.typography.labelSmall,
                    color = statusTokens.accent,
                    modifier = Modifier.seldaroPress { expanded = !expanded }
                )
            }
        }
    }
}

private fun formatToolDuration(durationMs: Long): String {
    return when {
        durationMs < 1_000 -> "${durationMs}ms"
        durationMs < 10_000 -> String.format(Locale.US, "%.1fs", durationMs / 1_000.0)
        else -> "${durationMs / 1_000}s"
    }
}

@Composable
private fun ToolCallResultSection(
    result: String,
    status: ToolCallStatus,
    expanded: Boolean,
    onExpandToggle: () -> Unit,
    isStreaming: Boolean,
) {
    // The header row is the click target and only calls onExpandToggle; the state itself belongs
    // to the caller.
    Column {
        // Clickable header that toggles the result body
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.seldaroPress(onClick = { onExpandToggle() })) {
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Collapse result" else "Expand result",
                modifier = Modifier.size(14.dp),
                tint = AiTheme.colors.textSecondary
            )
            Spacer(Modifier.width(AiSpacing.xs))
            Text(
                when {
                    status == ToolCallStatus.FAILED -> "Error"
                    isStreaming -> "Streaming…"
                    else -> "Result"
                },
                color = AiTheme.colors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
            if (isStreaming) {
                Spacer(Modifier.width(6.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp
                )
            }
        }
        if (expanded) {
            // The body is capped at 150dp high and scrolls sideways instead of wrapping; while
            // streaming, the text is drawn at half opacity to set partial output apart from a
            // finished result.
            Surface(
                shape = RoundedCornerShape(AiRadius.xs),
                color = AiTheme.colors.panelAlt,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 150.dp),
            ) {
                SelectionContainer {
                    Text(
                        result,
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(6.dp),
                        color = if (isStreaming) AiTheme.colors.textPrimary.copy(alpha = 0.5f) else AiTheme.colors.textPrimary,
                        style = AiTheme.type.codeSmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun ToolCallStatusBadge(status: ToolCallStatus) {
    // The when covers all six statuses without else, so a new status will not compile until it is
    // mapped here; each entry fixes the label, the status whose tone gives the colours, and the
    // icon.
    val data = when (status) {
        ToolCallStatus.PENDING -> StatusBadgeData("Waiting", AiStatus.Warning, Icons.Default.Schedule)
        ToolCallStatus.APPROVED -> StatusBadgeData("Approved", AiStatus.Success, Icons.Default.Check)
        ToolCallStatus.DENIED -> StatusBadgeData("Denied", AiStatus.Danger, Icons.Default.Close)
        ToolCallStatus.EXECUTING -> StatusBadgeData("Running", AiStatus.Info, Icons.Default.PlayArrow)
        ToolCallStatus.COMPLETED -> StatusBadgeData("Done", AiStatus.Success, Icons.Default.CheckCircle)
        ToolCallStatus.FAILED -> StatusBadgeData("Failed", AiStatus.Danger, Icons.Default.Warning)
    }
    val t = data.status.tone()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // A running tool call shows a spinner instead of a static icon
        if (status == ToolCallStatus.EXECUTING) {
            // EXECUTING replaces the icon with a 10dp spinner, so the PlayArrow icon in its entry
            // is never drawn; its "Running" label still shows.
            CircularProgressIndicator(modifier = Modifier.size(10.dp), color = t.fg, strokeWidth = 1.5.dp)
        } else {
            // The icon's content description repeats the label text shown next to it.
            Icon(data.icon, contentDescription = data.text, modifier = Modifier.size(12.dp), tint = t.fg)
        }
        Text(data.text, style = MaterialTheme.typography.labelSmall, color = t.fg)
    }
}

/**
 * Names are matched exactly; several names share one icon, and any name not listed here, including
 * a different spelling of a listed one, gets the Build icon.
 */
private fun toolCallIcon(name: String): ImageVector = when (name) {
    "read_file" -> Icons.Default.Description
    "get_file" -> Icons.Default.Description
    "get_chunk" -> Icons.Default.Description
    "edit_file" -> Icons.Default.Edit
    "write_file" -> Icons.AutoMirrored.Filled.NoteAdd
    "search_code" -> Icons.Default.Search
    "search_symbols" -> Icons.Default.Search
    "search_definitions" -> Icons.Default.Search
    "get_context" -> Icons.Default.AccountTree
    "get_file_structure" -> Icons.Default.Description
    "get_imports" -> Icons.Default.AccountTree
    "list_directory" -> Icons.Default.Folder
    "list_files" -> Icons.Default.Folder
    "get_project_overview" -> Icons.Default.Folder
    "run_command" -> Icons.Default.Terminal
    else -> Icons.Default.Build
}

/**
 * Order matters: FAILED is checked before DENIED and both before the name, so a failed edit_file
 * is danger-coloured, a denied one warning-coloured, and one in any other status warning-coloured
 * because of its name; all other tools use the accent colour.
 */
@Composable
private fun toolCallIconColor(status: ToolCallStatus, name: String): Color = when {
    status == ToolCallStatus.FAILED -> AiTheme.colors.danger.fg
    status == ToolCallStatus.DENIED -> AiTheme.colors.warning.fg
    // Tools that modify files or run commands are highlighted with the warning colour
    name in setOf("edit_file", "write_file", "run_command") -> AiTheme.colors.warning.fg
    else -> AiTheme.colors.accent
}

/**
 * Approval prompt banner for a tool call.
 */
@Composable
fun ApprovalBanner(
    toolName: String,
    arguments: Map<String, String>,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The warning tone supplies the banner's border and background and is passed on to colour the
    // hand icon.
    val warn = AiTheme.colors.warning
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(AiRadius.hairline, warn.border, RoundedCornerShape(AiRadius.md)),
        shape = RoundedCornerShape(AiRadius.md),
        color = warn.bg
    ) {
        ApprovalBannerContent(toolName, warn, arguments, onApprove, onDeny)
    }
}

@Composable
private fun ApprovalBannerContent(
    toolName: String,
    tone: StatusTone,
    parameters: Map<String, String>,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(AiSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.PanTool,
                contentDescription = "Approval required",
                tint = tone.fg,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(AiSpacing.sm))
            Text("Approval Required", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
        }
        Text(
            "$toolName wants to execute:",
            style = AiTheme.type.body,
            color = AiTheme.colors.textSecondary,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Parameters are sorted by key, as in ToolCallArguments, and each becomes one "key:
            // value" line cut at three lines with an ellipsis; an empty map leaves an empty
            // column.
            parameters.entries.sortedBy { it.key }.forEach { (k, v) ->
                Text(
                    text = "$k: $v",
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Approve comes first and Deny second, both compact; the callbacks are passed straight
        // through as click handlers, so the caller decides what each one does.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md), verticalAlignment = Alignment.Top) {
            PrimaryButton("Approve", onClick = onApprove, size = AiButtonSize.Compact)
            DangerButton("Deny", onClick = onDeny, size = AiButtonSize.Compact)
        }
    }
}
