/*
 * Carries one page of compute jobs with its paging counters.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode, e.g. page 1 and limit 20.
 */
@Serializable
data class ListComputeJobsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeJob> = emptyList(),
    val page: Int = 1,
    val limit: Int = 20,
    val total: Long = 0,
    val hasMore: Boolean = false,
)
