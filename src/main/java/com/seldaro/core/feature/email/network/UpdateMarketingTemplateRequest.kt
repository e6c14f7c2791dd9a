/*
 * Holds a marketing email template update as a serializable payload; only id and businessId are
 * required.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailMarketingCategory
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Text fields default to empty, category and isActive to null, and updatedAt to the ISO time when
 * each instance is built, unless a value is passed.
 */
@Serializable
data class UpdateMarketingTemplateRequest(
    val id: String,
    val businessId: String,
    val name: String = "",
    val subject: String = "",
    val htmlBody: String = "",
    val textBody: String = "",
    val variables: List<String> = emptyList(),
    val category: EmailMarketingCategory? = null,
    val isActive: Boolean? = null,
    val updatedAt: String = getCurrentDateTimeInISO()
)
