/*
 * Makes a newly created job current and adds it to the front of both the filtered and unfiltered
 * job lists.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

internal suspend fun ComputeJobViewModel.addCreatedJob(createdJob: ComputeJob?) {
    repository.emitCurrentJob(createdJob)
    val updated = repository.allJobs.value.toMutableList()
    // A null job throws here, after it has already been emitted as current.
    updated.add(0, createdJob!!)
    repository.emitAllJobs(updated)
    repository.emitAllUnFilteredJobs(ArrayList(listOf(createdJob) + allUnFilteredJobs.value))
}
