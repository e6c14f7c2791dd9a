/*
 * Carries a notification-preferences update as a kotlinx-serializable payload, with nullable
 * channel flags left null unless set.
 */
package com.seldaro.core.feature.notification.preferences.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Default updatedAt is computed when the object is constructed, and copy() keeps the earlier
 * timestamp.
 */
@Serializable
data class UpdateNotificationPreferencesRequest(
    val id: String,
    val userId: String,
    val emailEnabled: Boolean? = null,
    val smsEnabled: Boolean? = null,
    val pushEnabled: Boolean? = null,
    val inAppEnabled: Boolean? = null,
    val categories: Map<String, Boolean> = emptyMap(),
    val quietHoursStart: String = "",
    val quietHoursEnd: String = "",
    val language: String = "en",
    val updatedAt: String = getCurrentDateTimeInISO()
)
