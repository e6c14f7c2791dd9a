/*
 * Passes the stats response unchanged to the repository's stats emitter.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeStatsResponse

internal suspend fun ComputeJobViewModel.emitRefreshedStats(response: ComputeStatsResponse) {
    repository.emitStats(response)
}
