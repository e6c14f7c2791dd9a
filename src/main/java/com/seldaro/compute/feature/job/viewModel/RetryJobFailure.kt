/*
 * Reports a failed retry as an error, using the response's message over a fixed fallback.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse

internal suspend fun ComputeJobViewModel.reportRetryFailure(response: SubmitComputeJobResponse?) {
    repository.emitError(response?.message ?: "Failed to retry job")
}
