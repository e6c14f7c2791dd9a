/*
 * Serializable response carrying a status, a message and a list of Campaign payloads.
 */
package com.seldaro.core.feature.campaign.network

import com.seldaro.core.feature.campaign.model.Campaign
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty strings or an empty list.
 */
@Serializable
data class RetrieveCampaignResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Campaign> = emptyList()
)
