/*
 * Serializable request body naming the campaign to send and the business it belongs to.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class SendEmailCampaignRequest(
    val id: String,
    val businessId: String
)
