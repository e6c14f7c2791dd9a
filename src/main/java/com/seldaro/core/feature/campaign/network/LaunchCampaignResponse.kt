/*
 * Holds the decoded reply to a campaign launch: status, message and the optional launched
 * campaign.
 */
package com.seldaro.core.feature.campaign.network

import com.seldaro.core.feature.campaign.model.Campaign
import kotlinx.serialization.Serializable

/**
 * Defaults let replies missing any field still decode, leaving empty strings or a null payload.
 */
@Serializable
data class LaunchCampaignResponse(
    val status: String = "",
    val message: String = "",
    val payload: Campaign? = null
)
