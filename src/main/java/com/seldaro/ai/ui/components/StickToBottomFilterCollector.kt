package com.seldaro.ai.ui.components

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards in the caller's coroutine, so a suspending downstream pauses upstream.
 */
private class StickToBottomFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only pass on values that are false.
        if (!value) downstream.emit(value)
    }
}
