package com.seldaro.ai.ui.screens

import androidx.compose.runtime.State
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.CommerceAgentState

/** Refresh all agent data, then load the summary for the current window (7d by default). */
private suspend fun refreshAndSummarize(service: CommerceAgentService, state: State<CommerceAgentState>) {
    service.refreshAll()
    // Read after refreshAll returns; with no summary yet, "7d" is used.
    val window = state.value.summary?.window ?: "7d"
    service.summary(window)
}
