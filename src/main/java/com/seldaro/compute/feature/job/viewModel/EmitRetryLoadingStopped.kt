/*
 * Emits false through the repository's loading flag; same body as retrieve's variant.
 */
package com.seldaro.compute.feature.job.viewModel

internal suspend fun ComputeJobViewModel.emitRetryLoadingStopped() {
    repository.emitIsLoading(false)
}
