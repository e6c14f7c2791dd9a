/*
 * Keeps the user's notification preferences and the channel catalog in memory, each in its own
 * MutableStateFlow and exposed read-only as a StateFlow. Each emit call replaces the whole stored
 * value, and clear resets both flows to their defaults.
 */
package com.seldaro.commerce.feature.notification.preferences.repository

import com.seldaro.core.feature.notification.preferences.model.NotificationChannel
import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory store for notification preferences.
 */
class NotificationPreferencesRepository : INotificationPreferencesRepository {

    /** Current per-user notification preferences. */
    private val _preferencesState = MutableStateFlow(NotificationPreferences())

    override val preferences: StateFlow<NotificationPreferences>
        get() = _preferencesState

    override suspend fun emitPreferences(value: NotificationPreferences) {
        // This emit on a MutableStateFlow does not suspend. A value equal to the current one is
        // conflated, so collectors receive no update for it.
        _preferencesState.emit(value)
    }

    /** Catalog of all configured channels. */
    private val _allChannels = MutableStateFlow<List<NotificationChannel>>(mutableListOf())

    override val allChannels: StateFlow<List<NotificationChannel>>
        get() = _allChannels

    override suspend fun emitAllChannels(value: List<NotificationChannel>) {
        _allChannels.emit(value)
    }

    /** Clears preferences and channel list. */
    fun clear() {
        // Setting value directly does not suspend, so clear can run outside a coroutine.
        _preferencesState.value = NotificationPreferences()
        _allChannels.value = mutableListOf()
    }
}
