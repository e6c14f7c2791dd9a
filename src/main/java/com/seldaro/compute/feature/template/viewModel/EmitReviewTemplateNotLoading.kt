/*
 * Sets the repository's loading flag to false, just like the list and retrieve paths.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun ComputeTemplateViewModel.emitReviewTemplateNotLoading() {
    repository.emitIsLoading(false)
}
