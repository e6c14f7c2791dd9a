/*
 * Serializable request body for creating a business's marketing email template; omitted optional
 * fields take defaults.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailMarketingCategory
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each timestamp default calls getCurrentDateTimeInISO separately, so createdAt and updatedAt can
 * differ slightly.
 */
@Serializable
data class CreateMarketingTemplateRequest(
    val businessId: String,
    val name: String,
    val subject: String,
    val htmlBody: String,
    val textBody: String = "",
    val variables: List<String> = emptyList(),
    val category: EmailMarketingCategory = EmailMarketingCategory.MARKETING,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
