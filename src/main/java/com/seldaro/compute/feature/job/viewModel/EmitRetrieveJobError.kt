/*
 * Emits the response message as an error, or fixed fallback text when either is null.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse

internal suspend fun ComputeJobViewModel.emitRetrieveJobError(response: RetrieveComputeJobResponse?) {
    repository.emitError(response?.message ?: "Failed to retrieve job")
}
