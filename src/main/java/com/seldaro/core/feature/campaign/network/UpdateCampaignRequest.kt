/*
 * Holds a serializable request body for updating a campaign: only id and businessId are required,
 * other text fields default to empty strings, and updatedAt defaults to the current ISO date-time.
 */
package com.seldaro.core.feature.campaign.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Because updatedAt is computed per instance, two otherwise identical requests built at different
 * moments are not equal.
 */
@Serializable
data class UpdateCampaignRequest(
    val id: String,
    val businessId: String,

    val name: String = "",
    val description: String = "",
    val type: String = "",
    val status: String = "",
    val targetAudience: String = "",
    val segmentId: String = "",
    val templateId: String = "",
    val subject: String = "",
    val content: String = "",
    val scheduledAt: String = "",

    val updatedAt: String = getCurrentDateTimeInISO(),
)
