/*
 * String constants for inventory notifications: a base API path, action names for create,
 * retrieve, update and delete, notification type values and priority values.
 */
package com.seldaro.core.feature.inventory.notification.event

/**
 * The private constructor blocks instances, so the values are reached only through the companion
 * object.
 */
class InventoryNotificationEvent private constructor() {
    companion object {
        const val api = "/api/inventory/notification/"
        const val create = "CREATE_INVENTORY_NOTIFICATION"
        const val retrieve = "RETRIEVE_INVENTORY_NOTIFICATION"
        const val update = "UPDATE_INVENTORY_NOTIFICATION"
        const val delete = "DELETE_INVENTORY_NOTIFICATION"
        
        // Notification Types
        const val LOW_STOCK = "LOW_STOCK"
        const val OUT_OF_STOCK = "OUT_OF_STOCK"
        const val BATCH_EXPIRING = "BATCH_EXPIRING"
        const val RESTOCK_NEEDED = "RESTOCK_NEEDED"
        const val PO_RECEIVED = "PO_RECEIVED"
        const val AUDIT_VARIANCE = "AUDIT_VARIANCE"
        
        // Priority Levels
        const val PRIORITY_LOW = "LOW"
        const val PRIORITY_MEDIUM = "MEDIUM"
        const val PRIORITY_HIGH = "HIGH"
        const val PRIORITY_CRITICAL = "CRITICAL"
    }
}
