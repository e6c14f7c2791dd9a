package com.seldaro.compute.feature.job.viewModel

/**
 * Stops loading spinner after a bulk submit.
 */
internal suspend fun ComputeJobViewModel.hideLoadingAfterBulkSubmit() {
    // Only the loading flag is cleared; jobs and errors are left unchanged.
    repository.emitIsLoading(false)
}
