/*
 * Reports a failed submit-for-review through the repository's error channel.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

/**
 * Emits submit-for-review error
 */
internal suspend fun ComputeTemplateViewModel.emitSubmitForReviewError(
    response: RetrieveComputeTemplateResponse?
) {
    // A null response or a null message falls back to the fixed text.
    val message = response?.message ?: "Failed to submit template for review"
    repository.emitError(message)
}
