package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.CommerceAgentService

/** Reloads the summary for a time window; on failure stores the error message. */
internal suspend fun loadWindowSummary(
    service: CommerceAgentService,
    window: String,
    errorState: MutableState<String?>,
) {
    // Success leaves errorState unchanged; a failure with a null message stores the fallback text.
    service.summary(window).onFailure { error ->
        errorState.value = error.message ?: "Could not load that window"
    }
}
