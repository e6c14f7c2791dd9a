package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailCampaign
import kotlinx.serialization.Serializable

/**
 * API Response Model
 */
@Serializable
data class EmailCampaignsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<EmailCampaign> = emptyList()
)
