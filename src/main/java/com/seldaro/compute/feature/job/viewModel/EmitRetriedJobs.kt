package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

/**
 * Every entry with a matching jobId is replaced, and the list size never changes; so is the current job when it matches.
 */
internal suspend fun ComputeJobViewModel.emitRetriedJobs(retriedJob: ComputeJob?) {
    // Swap in the retried job where the id matches, keeping the list order
    val updated = repository.allJobs.value.toMutableList().map { job ->
        if (job.jobId == retriedJob?.jobId) retriedJob else job
    }
    repository.emitAllJobs(updated)
    repository.emitAllUnFilteredJobs(ArrayList(allUnFilteredJobs.value.map { job ->
        if (job.jobId == retriedJob?.jobId) retriedJob else job
    }))
    if (repository.currentJob.value?.jobId == retriedJob?.jobId) repository.emitCurrentJob(retriedJob)
}
