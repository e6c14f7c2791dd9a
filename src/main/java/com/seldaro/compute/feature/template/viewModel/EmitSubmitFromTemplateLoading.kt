package com.seldaro.compute.feature.template.viewModel

/**
 * Emits loading state for submit-from-template
 */
internal suspend fun ComputeTemplateViewModel.emitSubmitFromTemplateLoading() {
    repository.emitIsLoading(false)
}
