package com.seldaro.core.feature.campaign.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for retrieving a list of campaigns for a business.
 *
 * @property businessId The ID of the business.
 * @property page The current page index for pagination (starting from 0).
 * @property limit The maximum number of campaigns to return per page.
 */
@Serializable
data class RetrieveCampaignRequest(
    val businessId: String,
    val status: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
