/*
 * Serializable reply to a rent request; absent fields decode to empty strings.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class RentListingResponse(
    val status: String = "",
    val message: String = "",
    val listingId: String = "",
    val jobId: String = ""
)
