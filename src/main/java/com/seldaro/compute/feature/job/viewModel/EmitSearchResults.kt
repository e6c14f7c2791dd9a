/*
 * Filters unfiltered jobs where id, command, status, type or any tag contains the query ignoring
 * case, then emits them.
 */
package com.seldaro.compute.feature.job.viewModel

internal suspend fun ComputeJobViewModel.emitSearchResults(value: String) {
    // An empty query restores the whole unfiltered list.
    if (value.isEmpty()) {
        repository.emitAllJobs(allUnFilteredJobs.value)
    } else {
        val filtered = allUnFilteredJobs.value.filter { job ->
            job.jobId.contains(value, true) ||
                    job.command.contains(value, true) ||
                    job.status.contains(value, true) ||
                    job.type.contains(value, true) ||
                    job.tags.any { tag -> tag.contains(value, true) }
        }
        repository.emitAllJobs(filtered)
    }
}
