/*
 * Describes an email template with its subject, HTML and text bodies, variable names, type and
 * optional owning business.
 */
package com.seldaro.core.feature.email.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with missing keys.
 */
@Serializable
data class EmailTemplate(
    val name: String = "",
    val subject: String = "",
    val htmlBody: String = "",
    val textBody: String = "",
    val variables: List<String> = emptyList(),
    val type: EmailTemplateType = EmailTemplateType.CUSTOM,
    val businessId: String? = null,
    val isDeleted: Int = 0
) : BaseDataClass()
