package com.seldaro.commerce.feature.notification.preferences.repository

import com.seldaro.core.feature.notification.preferences.model.NotificationChannel
import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences
import kotlinx.coroutines.flow.StateFlow

/**
 * Stateful repository for notification preferences and catalog metadata.
 */
interface INotificationPreferencesRepository {
    /**
     * Current per-user notification preferences snapshot.
     */
    val preferences: StateFlow<NotificationPreferences>

    /**
     * Stores the current user notification preferences.
     */
    suspend fun emitPreferences(value: NotificationPreferences)

    /**
     * Full catalog of available notification channels.
     */
    val allChannels: StateFlow<List<NotificationChannel>>

    /**
     * Stores the notification channel catalog.
     */
    suspend fun emitAllChannels(value: List<NotificationChannel>)
}
