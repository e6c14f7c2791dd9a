/*
 * Turns a failed review into an error message, reading it from the same response type as retrieve.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

internal suspend fun ComputeTemplateViewModel.emitReviewTemplateError(
    response: RetrieveComputeTemplateResponse?
) {
    // Only the default text differs from the retrieve error path.
    val message = response?.message ?: "Failed to review template"
    repository.emitError(message)
}
