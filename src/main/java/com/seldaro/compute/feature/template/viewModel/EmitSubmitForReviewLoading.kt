package com.seldaro.compute.feature.template.viewModel

/**
 * Emits loading state for submit-for-review
 */
internal suspend fun ComputeTemplateViewModel.emitSubmitForReviewLoading() {
    repository.emitIsLoading(false)
}
