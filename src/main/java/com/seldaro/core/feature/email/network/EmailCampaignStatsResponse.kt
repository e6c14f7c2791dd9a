package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

/**
 * API Response for campaign stats
 */
@Serializable
data class EmailCampaignStatsResponse(
    val status: String = "",
    val message: String = "",
    val totalRecipients: Int = 0,
    val sentCount: Int = 0,
    val openRate: Double = 0.0,
    val clickRate: Double = 0.0
)
