/*
 * Carries a listing id and a job id as a kotlinx-serializable pair.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class RentListingRequest(
    val listingId: String = "",
    val jobId    : String = "",
)
