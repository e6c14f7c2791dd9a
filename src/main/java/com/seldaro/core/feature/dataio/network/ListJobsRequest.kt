/*
 * Serializable job-listing request in which only businessId is required, and page and limit
 * default to 0 and 50.
 */
package com.seldaro.core.feature.dataio.network

import kotlinx.serialization.Serializable

@Serializable
data class ListJobsRequest(
    val businessId: String,
    val page: Int = 0,
    val limit: Int = 50
)
