package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.ai.mcp.ToolCallRecord
import com.seldaro.ai.platform.Logger

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that updates auto-scroll state based on scroll events.
 */
internal class AutoScrollCollector(
    val displayedCalls: List<ToolCallRecord>,
    val autoScroll: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * True means the user has left the tail; false means they are back at it. Each branch writes
     * and logs only on a real change.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            // User scrolled up — pause auto-scroll
            if (autoScroll.value) {
                autoScroll.value = false
                Logger.d("LogsDiagnosticsScreen", "Auto-scroll paused: user scrolled up")
            }
        } else {
            // User returned to tail — resume auto-scroll
            if (!autoScroll.value && displayedCalls.isNotEmpty()) {
                // Resuming needs at least one displayed call. With an empty list, auto-scroll
                // stays paused.
                autoScroll.value = true
                Logger.d("LogsDiagnosticsScreen", "Auto-scroll resumed: user returned to tail")
            }
        }
    }
}
