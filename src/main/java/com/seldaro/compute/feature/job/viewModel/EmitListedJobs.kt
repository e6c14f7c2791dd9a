/*
 * Replaces both repository job lists with a fetched page of jobs, then publishes that page's
 * pagination metadata.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.compute.feature.job.repository.PaginationState

/**
 * Emits listed [jobs] to the repository and updates the pagination state from [response]'s metadata.
 */
internal suspend fun ComputeJobViewModel.emitListedJobs(
    jobs: List<ComputeJob>,
    response: ListComputeJobsResponse
) {
    repository.emitAllJobs(jobs)
    // The unfiltered list gets its own ArrayList copy, so it is a separate list object from the
    // one passed to emitAllJobs.
    repository.emitAllUnFilteredJobs(ArrayList(jobs))

    val newState = PaginationState(
        page = response.page,
        limit = response.limit,
        total = response.total,
        hasMore = response.hasMore
    )
    repository.emitPagination(newState)
}
