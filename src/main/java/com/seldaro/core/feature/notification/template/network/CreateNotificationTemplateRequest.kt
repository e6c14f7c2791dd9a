/*
 * Serializable request body for creating a notification template for a business; only businessId,
 * name and event have no default, and an omitted channel becomes PUSH and language en.
 */
package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateNotificationTemplateRequest(

    val businessId: String,

    val name: String,

    val event: String,

    val channel: String = "PUSH",

    val subject: String = "",

    val title: String = "",

    val body: String = "",

    val htmlBody: String = "",

    val variables: List<String> = emptyList(),

    val language: String = "en",

    val isActive: Boolean = true,

    val isDefault: Boolean = false
)
