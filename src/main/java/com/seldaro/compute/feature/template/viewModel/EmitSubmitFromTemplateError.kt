/*
 * Reports a failed submit-from-template through the repository's error channel.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse

/**
 * Emits submit-from-template error
 */
internal suspend fun ComputeTemplateViewModel.emitSubmitFromTemplateError(
    response: SubmitFromTemplateResponse?
) {
    // A null response or a null message falls back to the fixed text.
    val message = response?.message ?: "Failed to submit from template"
    repository.emitError(message)
}
