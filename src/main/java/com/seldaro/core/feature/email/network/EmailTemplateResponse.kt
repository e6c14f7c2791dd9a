/*
 * Decodes a reply holding one email template; payload stays null when absent, and strings default
 * to empty.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailTemplate
import kotlinx.serialization.Serializable

@Serializable
data class EmailTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: EmailTemplate? = null
)
