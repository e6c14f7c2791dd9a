/*
 * Serializable request body carrying the fields needed to save an email template.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailTemplateType
import kotlinx.serialization.Serializable

/**
 * Only name, subject and htmlBody are required; the other fields fall back to their constructor
 * defaults.
 */
@Serializable
data class SaveEmailTemplateRequest(
    val name: String,
    val subject: String,
    val htmlBody: String,
    val textBody: String = "",
    val variables: List<String> = emptyList(),
    val type: EmailTemplateType = EmailTemplateType.CUSTOM,
    val businessId: String? = null
)
