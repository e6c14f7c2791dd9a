/*
 * Serializable response whose status and message default to empty strings and whose EmailCampaign
 * payload defaults to null when absent.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailCampaign
import kotlinx.serialization.Serializable

@Serializable
data class EmailCampaignResponse(
    val status: String = "",
    val message: String = "",
    val payload: EmailCampaign? = null,
)
