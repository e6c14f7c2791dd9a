/*
 * Holds in-memory notification state as four observable streams: the full list, unread alerts,
 * critical alerts and one selected notification. Each stream pairs a private mutable flow with a
 * read-only StateFlow view. Outside code can only observe, while code in the same module pushes
 * new values through the suspend emit functions. Nothing here derives the unread or critical lists
 * from the full list, so callers must emit each one separately. clear resets all four at once.
 */
package com.seldaro.commerce.feature.inventory.notification.repository

import com.seldaro.core.feature.inventory.notification.model.InventoryNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryNotificationRepository {

    /**
     * Starts as an empty list, so collectors get an empty list rather than waiting for a first
     * emit.
     */
    private val _allNotificationsState = MutableStateFlow<List<InventoryNotification>>(ArrayList())
    val allNotifications: StateFlow<List<InventoryNotification>> = _allNotificationsState
    internal suspend fun emitAllNotifications(value: List<InventoryNotification>) {
        _allNotificationsState.emit(value)
    }

    private val _unreadAlertsState = MutableStateFlow<List<InventoryNotification>>(ArrayList())
    val unreadAlerts: StateFlow<List<InventoryNotification>> = _unreadAlertsState
    internal suspend fun emitUnreadAlerts(value: List<InventoryNotification>) {
        _unreadAlertsState.emit(value)
    }

    private val _criticalAlertsState = MutableStateFlow<List<InventoryNotification>>(ArrayList())
    val criticalAlerts: StateFlow<List<InventoryNotification>> = _criticalAlertsState
    internal suspend fun emitCriticalAlerts(value: List<InventoryNotification>) {
        _criticalAlertsState.emit(value)
    }

    /**
     * Null means nothing is selected, and it is also the starting value.
     */
    private val _selectedNotificationState = MutableStateFlow<InventoryNotification?>(null)
    val selectedNotification: StateFlow<InventoryNotification?> = _selectedNotificationState
    internal suspend fun emitSelectedNotification(value: InventoryNotification?) {
        _selectedNotificationState.emit(value)
    }

    /**
     * Assigns values directly instead of emitting, so it can run without a coroutine.
     */
    fun clear() {
        _allNotificationsState.value = ArrayList()
        _unreadAlertsState.value = ArrayList()
        _criticalAlertsState.value = ArrayList()
        _selectedNotificationState.value = null
    }
}
