/*
 * Carries a status, a message and an optional Campaign decoded from a network response.
 */
package com.seldaro.core.feature.campaign.network

import com.seldaro.core.feature.campaign.model.Campaign
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to the defaults: empty strings and a null payload.
 */
@Serializable
data class CreateCampaignResponse(
    val status: String = "",
    val message: String = "",
    val payload: Campaign? = null
)
