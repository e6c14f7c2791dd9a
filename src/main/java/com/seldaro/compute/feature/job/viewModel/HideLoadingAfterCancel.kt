package com.seldaro.compute.feature.job.viewModel

/**
 * Stops loading spinner after a cancel operation.
 */
internal suspend fun ComputeJobViewModel.hideLoadingAfterCancel() {
    // Only the loading flag is cleared; the job list is not touched.
    repository.emitIsLoading(false)
}
