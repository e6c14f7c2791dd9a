/*
 * Reports a failed submission as an error, using the response's message over a fixed fallback.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse

internal suspend fun ComputeJobViewModel.reportSubmitFailure(response: SubmitComputeJobResponse?) {
    repository.emitError(response?.message ?: "Failed to submit job")
}
