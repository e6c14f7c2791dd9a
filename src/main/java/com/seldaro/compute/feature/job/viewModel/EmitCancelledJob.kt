package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

/**
 * Replaces the cancelled job within the current job list and updates the repository's current job
 * if it matches [cancelledJob].
 */
internal suspend fun ComputeJobViewModel.emitCancelledJob(cancelledJob: ComputeJob?) {
    // Update jobs list
    val updatedJobs = repository.allJobs.value.toMutableList().map { job ->
        if (job.jobId == cancelledJob?.jobId) cancelledJob else job
    }
    // The list keeps its order and size; only entries whose jobId matches are swapped.
    repository.emitAllJobs(updatedJobs)
    repository.emitAllUnFilteredJobs(ArrayList(allUnFilteredJobs.value.map { job ->
        if (job.jobId == cancelledJob?.jobId) cancelledJob else job
    }))

    // The current job is replaced only when its jobId matches the cancelled one.
    if (repository.currentJob.value?.jobId == cancelledJob?.jobId) {
        repository.emitCurrentJob(cancelledJob)
    }
}
