/*
 * Serializable data naming business and template ids, recipients, a schedule string, and created
 * and updated timestamps that default to currentDateTimeInISO when a caller omits them.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.util.currentDateTimeInISO
import kotlinx.serialization.Serializable

@Serializable
data class CreateEmailCampaignRequest(
    val businessId: String,
    val templateId: String,
    val recipientList: List<String> = emptyList(),
    val scheduledAt: String = "",
    val createdAt: String = currentDateTimeInISO,
    val updatedAt: String = currentDateTimeInISO
)
