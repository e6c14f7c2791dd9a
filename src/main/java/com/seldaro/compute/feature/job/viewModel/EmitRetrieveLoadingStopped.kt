/*
 * Emits false through the repository's loading flag, ending the loading state.
 */
package com.seldaro.compute.feature.job.viewModel

internal suspend fun ComputeJobViewModel.emitRetrieveLoadingStopped() {
    repository.emitIsLoading(false)
}
