/*
 * Collects a Boolean flow but ignores each value; every emission just resets the shared
 * stickToBottom state to the current result of listState.isViewingLastItem().
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class StickToBottomCollector(
    private val listState: LazyListState,
    private val stickToBottom: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        stickToBottom.value = listState.isViewingLastItem()
    }
}
