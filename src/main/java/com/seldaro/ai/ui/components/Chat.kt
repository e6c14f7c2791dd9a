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

/** Thumbnail size for message images. */
private val ImageThumbnailSize = 72.dp

/** Loader used to decode message images. */
val LocalMessageImageLoader = staticCompositionLocalOf<MessageImageLoader> { MessageImageLoader { data, _ -> error("No MessageImageLoader provided") } }

/** Player for generated media. */
val LocalGeneratedMediaPlayer = staticCompositionLocalOf<GeneratedMediaPlayer> { GeneratedMediaPlayer { null } }

/** Max rendered edge for a generated image, in dp. */
private val GeneratedImageMaxEdge = 320.dp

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
    // Starts pinned, so the first messages follow the end.
    var stickToBottom by remember { mutableStateOf(true) }
    LaunchedEffect(listState) {
        // Only scroll starts are sampled, so the pin changes only when the list scrolls and holds
        // while it is idle.
        snapshotFlow { listState.isScrollInProgress }
            .filter { it }
            .collect { stickToBottom = listState.isViewingLastItem() }
    }
    // New items animate to the end while pinned.
    LaunchedEffect(itemCount) {
        // An empty list has no item to scroll to.
        if (itemCount > 0 && stickToBottom) listState.scrollToEnd(itemCount, animate = true)
    }
    // Streaming text jumps to the end instantly while pinned.
    LaunchedEffect(streamText) {
        if (streamText.isNotEmpty() && stickToBottom) {
            // Each text change relaunches this effect and cancels the previous scroll, so a jump
            // that finishes at once is used.
            listState.scrollToEnd(itemCount, animate = false)
        }
    }
}

/** True when the last item is at least partly on screen, or nothing is laid out yet. */
private fun LazyListState.isViewingLastItem(): Boolean {
    val info = layoutInfo
    val last = info.visibleItemsInfo.lastOrNull() ?: return true
    // With zero items the bound is -1, so any visible item counts as the last.
    return last.index >= info.totalItemsCount - 1
}

/**
 * Scrolls to the last item, then, if the last visible item still extends past the viewport end,
 * scrolls further by that overflow.
 */
private suspend fun LazyListState.scrollToEnd(itemCount: Int, animate: Boolean) {
    // Use the larger of the laid-out and the known item count.
    val target = (maxOf(layoutInfo.totalItemsCount, itemCount) - 1).coerceAtLeast(0)
    if (animate) animateScrollToItem(target) else scrollToItem(target)
    // Re-read the layout after the scroll and shift by whatever still overflows the viewport end.
    val info = layoutInfo
    val tail = info.visibleItemsInfo.lastOrNull() ?: return
    val shortfall = (tail.offset + tail.size) - info.viewportEndOffset
    // Example: tail offset 900, size 300, viewport end 1000 gives shortfall 200, so the target
    // item is placed 200 px further on and its bottom meets the viewport end.
    if (shortfall > 0) scrollToItem(target, shortfall)
}
