/*
 * Runs the forward what-if preview and writes its outcome into caller-owned Compose state, so a
 * screen shows either a result or an error message.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ForwardWhatIfResult

/** Build the forward what-if preview; writes outcome via result/error/loading/ran setters. */
private suspend fun loadForwardWhatIf(
    service: CommerceAgentService,
    result: MutableState<ForwardWhatIfResult?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    ran: MutableState<Boolean>,
) {
    // Each branch clears the other field, and a failure with no message falls back to a fixed
    // text.
    service.previewForwardWhatIf()
        .onSuccess { result.value = it; error.value = null }
        .onFailure { result.value = null; error.value = it.message ?: "Could not build the forward preview" }
    // Runs after either outcome, so loading ends and ran turns true whether the preview succeeded
    // or failed.
    loading.value = false
    ran.value = true
}
