package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailTemplate
import kotlinx.serialization.Serializable

/**
 * Payload defaults to an empty list when absent.
 */
@Serializable
data class EmailTemplatesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<EmailTemplate> = emptyList()
)
