/*
 * Serializable request carrying four string filters plus page and limit for a paged listing.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits fields still succeeds.
 */
@Serializable
data class ListComputeJobsRequest(
    val businessId: String = "",
    val status: String = "",
    val type: String = "",
    val source: String = "",
    val page: Int = 1,
    val limit: Int = 20
)
