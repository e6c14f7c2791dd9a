/*
 * Forwards the given job to the repository as its current job.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

internal suspend fun ComputeJobViewModel.emitCurrentJob(job: ComputeJob) {
    repository.emitCurrentJob(job)
}
