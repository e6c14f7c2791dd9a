package com.seldaro.compute.feature.job.viewModel

/**
 * Stops loading spinner after job list fetch.
 */
internal suspend fun ComputeJobViewModel.hideLoadingAfterList() {
    // Only the loading flag is cleared; pagination and jobs stay as emitted.
    repository.emitIsLoading(false)
}
