/*
 * Serializable paged request for one business, defaulting to page 0 with 50 items.
 */
package com.seldaro.core.feature.campaign.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSegmentRequest(
    val businessId: String,
    val page: Int = 0,
    val limit: Int = 50
)
