/*
 * Holds one base API path, which ends in a slash, and seven event keys for creating, updating and
 * retrieving preferences and channels and deleting channels; each key's value equals its name.
 */
package com.seldaro.core.feature.notification.preferences.event

object NotificationPreferencesEvent  {
        const val api = "/api/notification/preferences/"
        const val CREATE_PREFERENCES = "CREATE_PREFERENCES"
        const val UPDATE_PREFERENCES = "UPDATE_PREFERENCES"
        const val RETRIEVE_PREFERENCES = "RETRIEVE_PREFERENCES"
        const val CREATE_CHANNEL = "CREATE_CHANNEL"
        const val UPDATE_CHANNEL = "UPDATE_CHANNEL"
        const val DELETE_CHANNEL = "DELETE_CHANNEL"
        const val RETRIEVE_CHANNELS = "RETRIEVE_CHANNELS"
    }
