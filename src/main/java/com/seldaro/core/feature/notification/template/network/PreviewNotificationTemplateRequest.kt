/*
 * Models the serialized body sent to preview a notification template for one business.
 */
package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

/**
 * Only businessId is required when decoding; the other fields fall back to empty defaults.
 */
@Serializable
data class PreviewNotificationTemplateRequest(
    val businessId: String,
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
    val variables: Map<String, String> = emptyMap()
)
