/*
 * Emits the response message as an error, falling back to fixed text when null.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ListComputeJobsResponse

internal suspend fun ComputeJobViewModel.emitListJobsError(response: ListComputeJobsResponse?) {
    repository.emitError(response?.message ?: "Failed to retrieve jobs")
}
