/*
 * Request body for a bulk notification, where only businessId, title and message have no defaults
 * and the rest fall back to empty strings or GENERAL.
 */
package com.seldaro.core.feature.notification.network

import kotlinx.serialization.Serializable

@Serializable
data class SendBulkNotificationRequest(
    val businessId: String,
    val storeId: String = "",
    val appType: String = "",
    val title: String,
    val message: String,
    val notificationType: String = "GENERAL",
    val image: String = "",
)
