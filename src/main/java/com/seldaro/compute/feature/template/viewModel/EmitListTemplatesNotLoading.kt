/*
 * Sets the repository's loading flag to false, the same flag the retrieve and review paths clear.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun ComputeTemplateViewModel.emitListTemplatesNotLoading() {
    repository.emitIsLoading(false)
}
