/*
 * Serializable body that names a template to delete and its business.
 */
package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteNotificationTemplateRequest(
    val id: String,
    val businessId: String
)
