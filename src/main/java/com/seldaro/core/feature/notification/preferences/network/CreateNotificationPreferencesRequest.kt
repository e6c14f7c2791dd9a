/*
 * Holds the serializable payload for creating a user's notification preferences, with all four
 * channels enabled by default and timestamps filled from the current time when not supplied.
 */
package com.seldaro.core.feature.notification.preferences.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each timestamp default calls getCurrentDateTimeInISO separately at construction, and empty
 * strings stand for unset quiet hours.
 */
@Serializable
data class CreateNotificationPreferencesRequest(
    val userId: String,
    val emailEnabled: Boolean = true,
    val smsEnabled: Boolean = true,
    val pushEnabled: Boolean = true,
    val inAppEnabled: Boolean = true,
    val categories: Map<String, Boolean> = emptyMap(),
    val quietHoursStart: String = "",
    val quietHoursEnd: String = "",
    val language: String = "en",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
