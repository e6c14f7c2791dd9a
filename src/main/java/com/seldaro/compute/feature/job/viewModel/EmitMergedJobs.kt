package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

/**
 * Merges newly created [createdJobs] to the top of the existing collection and emits
 * the updated list to the repository.
 */
internal suspend fun ComputeJobViewModel.emitMergedJobs(createdJobs: List<ComputeJob>) {
    // toMutableList makes a copy, so the repository's current list is not changed in place.
    val current = repository.allJobs.value.toMutableList()
    // Index 0 keeps the new jobs in their own order ahead of older ones: [c1,c2] + [a,b] gives
    // [c1,c2,a,b].
    current.addAll(0, createdJobs)
    repository.emitAllJobs(current)
    repository.emitAllUnFilteredJobs(ArrayList(createdJobs + allUnFilteredJobs.value))
}
