package com.seldaro.ui.component.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Infinite scroll loader driven off a `LazyListState`. Triggers [onLoadMore] when the user is
 * within [buffer] items of the end of the list and more pages are available.
 *
 * Drop this composable once anywhere inside a screen using `LazyColumn` / `LazyRow` — it
 * doesn't draw UI, just observes list position and calls back.
 *
 * **Usage:**
 * ```
 * LazyColumn(state = listState) { items(items) { Row(it) } }
 * InfiniteScrollEffect(
 *     listState = listState,
 *     hasMore = viewModel.hasMore,
 *     isLoading = viewModel.isLoadingMore,
 *     onLoadMore = viewModel::loadMore,
 * )
 * ```
 */
@Composable
fun InfiniteScrollEffect(
    listState: LazyListState,
    hasMore: Boolean,
    isLoading: Boolean,
    buffer: Int = 3,
    onLoadMore: () -> Unit
) {
    // hasMore, isLoading and buffer are plain parameters, so they are keys here; otherwise the
    // derived state would keep reading their first values.
    val shouldLoadMore = remember(listState, hasMore, isLoading, buffer) {
        derivedStateOf {
            // An empty list gives last 0 and total 0, and 0 >= -buffer holds, so the first page
            // loads while hasMore is true.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = listState.layoutInfo.totalItemsCount
            // With 20 items and buffer 3, loading triggers once the last visible index reaches 17.
            hasMore && !isLoading && last >= total - buffer
        }
    }

    // Keyed on the value, so onLoadMore runs once per false-to-true change, not again while it
    // stays true.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            onLoadMore()
        }
    }
}

/**
 * Optional tail indicator: renders a centered [CircularProgressIndicator] when [isLoading].
 * No-op otherwise — drop it after `LazyColumn`'s `items` block.
 */
@Composable
fun LoadMoreIndicator(isLoading: Boolean) {
    if (!isLoading) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SeldaroDesignSystem.spacing.lg),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)
        )
    }
}
