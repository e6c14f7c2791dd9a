/*
 * Serializable request body naming the email template to delete by its ID.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteEmailTemplateRequest(
    val templateId: String
)
