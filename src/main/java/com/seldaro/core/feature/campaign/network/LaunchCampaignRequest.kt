/*
 * Serializable request body carrying a campaign id and its business id.
 */
package com.seldaro.core.feature.campaign.network

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both are required.
 */
@Serializable
data class LaunchCampaignRequest(
    val id: String,
    val businessId: String
)
