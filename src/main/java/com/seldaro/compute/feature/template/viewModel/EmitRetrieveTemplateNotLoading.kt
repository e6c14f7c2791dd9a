/*
 * Sets the repository's loading flag to false, just like the list and review paths.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun ComputeTemplateViewModel.emitRetrieveTemplateNotLoading() {
    repository.emitIsLoading(false)
}
