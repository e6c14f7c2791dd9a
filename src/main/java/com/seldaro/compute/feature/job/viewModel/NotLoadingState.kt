/*
 * Clears the repository's loading flag through the view model.
 */
package com.seldaro.compute.feature.job.viewModel

internal suspend fun ComputeJobViewModel.emitNotLoading() {
    repository.emitIsLoading(false)
}
