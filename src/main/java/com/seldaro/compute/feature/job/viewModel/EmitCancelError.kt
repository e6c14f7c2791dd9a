package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse

/**
 * Propagates a cancel failure to the repository error channel.
 */
internal suspend fun ComputeJobViewModel.emitCancelError(response: SubmitComputeJobResponse?) {
    // A null response or a null message falls back to the fixed text, so an error is always
    // emitted.
    val message = response?.message ?: "Failed to cancel job"
    repository.emitError(message)
}
