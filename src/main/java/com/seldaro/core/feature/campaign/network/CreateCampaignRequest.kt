/*
 * Holds the fields sent to create a campaign, serialized with kotlinx.serialization; most optional
 * text fields default to empty and the audience defaults to ALL.
 */
package com.seldaro.core.feature.campaign.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Both timestamp defaults call getCurrentDateTimeInISO separately, each time an instance is
 * constructed without them, not when it is sent.
 */
@Serializable
data class CreateCampaignRequest(
    val businessId: String,
    val name: String,
    val description: String = "",
    val type: String,
    val targetAudience: String = "ALL",
    val segmentId: String = "",
    val templateId: String = "",
    val subject: String = "",
    val content: String = "",
    val scheduledAt: String = "",
    val createdBy: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
)
