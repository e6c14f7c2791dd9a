/*
 * Clears the repository's loading flag once template installation finishes.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun ComputeTemplateViewModel.installTemplateStopLoading() {
    repository.emitIsLoading(value = false)
}
