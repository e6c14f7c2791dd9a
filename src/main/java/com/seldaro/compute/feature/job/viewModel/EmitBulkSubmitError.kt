package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse

/**
 * Propagates a bulk-submit failure to the repository error channel.
 */
internal suspend fun ComputeJobViewModel.emitBulkSubmitError(response: BulkSubmitComputeJobResponse?) {
    // A null response or a null message falls back to the fixed text, so an error is always
    // emitted.
    val message = response?.message ?: "Failed to bulk submit jobs"
    repository.emitError(message)
}
