/*
 * Fetches the forward what-if preview for a confirm dialog and drives its own loading flag around
 * the call.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ForwardWhatIfResult

/** Fetch the forward what-if preview for the confirm dialog; writes result/error/loading via setters. */
private suspend fun loadPreview(
    service: CommerceAgentService,
    preview: MutableState<ForwardWhatIfResult?>,
    previewError: MutableState<String?>,
    loadingPreview: MutableState<Boolean>,
) {
    loadingPreview.value = true
    // Clearing before the call keeps a stale error from showing during the new load.
    previewError.value = null
    service.previewForwardWhatIf()
        .onSuccess { preview.value = it; previewError.value = null }
        .onFailure { previewError.value = it.message ?: "Could not build the preview" }
    loadingPreview.value = false
}
