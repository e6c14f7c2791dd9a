/*
 * Serializable filter for fetching email templates, where businessId and type both default to null
 * when not given.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailTemplateType
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveEmailTemplatesRequest(
    val businessId: String? = null,
    val type: EmailTemplateType? = null,
)
