/*
 * Carries the data for updating a notification template, keyed by id and businessId, as a
 * kotlinx-serializable class with every other field optional.
 */
package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

/**
 * Text fields default to empty strings, while variables, isActive and isDefault default to null,
 * so an unset value stays distinct from false or an empty list.
 */
@Serializable
data class UpdateNotificationTemplateRequest(
    val id: String,
    val businessId: String,
    val name: String = "",
    val event: String = "",
    val channel: String = "",
    val subject: String = "",
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
    val variables: List<String>? = null,
    val language: String = "",
    val isActive: Boolean? = null,
    val isDefault: Boolean? = null
)
