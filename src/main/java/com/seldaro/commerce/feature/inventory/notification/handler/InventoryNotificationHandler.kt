package com.seldaro.commerce.feature.inventory.notification.handler

import com.seldaro.commerce.feature.inventory.notification.repository.InventoryNotificationRepository
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.inventory.notification.model.InventoryNotification
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class InventoryNotificationHandler {

    val repository: InventoryNotificationRepository = KoinPlatform.getKoin().get()

    private val scope: CoroutineScope = SeldaroScope.create()

    val alerts: StateFlow<List<InventoryNotification>>
        get() = repository.unreadAlerts

    /**
     * This is a one-off snapshot that does not update later.
     */
    fun getAlertsByType(notificationType: String): List<InventoryNotification> =
        repository.allNotifications.value.filter { it.notificationType == notificationType }

    val criticalAlerts: StateFlow<List<InventoryNotification>>
        get() = repository.criticalAlerts

    fun processNotification(notification: InventoryNotification) {
        // ✅ Launch a coroutine to call suspend functions
        scope.launch {

            // Duplicates are not checked, so processing the same notification again appends a
            // second entry with the same id.
            val updated = repository.allNotifications.value.toMutableList()
                updated.add(notification)
            repository.emitAllNotifications(updated)

            // Both derived lists are rebuilt from this same list, so they match what was just
            // emitted.
            refreshUnreadAlerts(updated)
            refreshCriticalAlerts(updated)
        }
    }

    fun categorise(notificationType: String): Boolean {
        val alertTypes = setOf(
            "LOW_STOCK",
            "OUT_OF_STOCK",
            "RESTOCK_NEEDED",
            "BATCH_EXPIRING",
            "AUDIT_VARIANCE",
            "PO_RECEIVED"
        )
        // Matching is exact and case-sensitive.
        return alertTypes.contains(notificationType)
    }

    fun markAsRead(id: String) {
        // ✅ Launch a coroutine to call suspend functions
        scope.launch {

            // Every entry with this id is marked; an unknown id changes nothing but the list is
            // still re-emitted.
            val updated = repository.allNotifications.value
                .map { if (it.id == id) it.copy(isRead = true).preserveBase(it) else it }

            repository.emitAllNotifications(updated)

            refreshUnreadAlerts(updated)
            refreshCriticalAlerts(updated)
        }
    }

    fun dismissAlert(id: String) {
        // ✅ Launch a coroutine to call suspend functions
        scope.launch {

            // Removes every entry with this id, duplicates included.
            val updated = repository.allNotifications.value.filter { it.id != id }
            repository.emitAllNotifications(updated)

            refreshUnreadAlerts(updated)
            refreshCriticalAlerts(updated)
        }
    }

    // --- Private ---

    private suspend fun refreshUnreadAlerts(all: List<InventoryNotification>) {
        repository.emitUnreadAlerts(all.filter { !it.isRead })
    }

    private suspend fun refreshCriticalAlerts(all: List<InventoryNotification>) {
        // Only unread entries with priority exactly "CRITICAL" count, so reading an alert drops it
        // here.
        repository.emitCriticalAlerts(all.filter { !it.isRead && it.priority == "CRITICAL" })
    }

    companion object {
        fun shared(): InventoryNotificationHandler =
            KoinPlatform.getKoin().get()
    }
}
