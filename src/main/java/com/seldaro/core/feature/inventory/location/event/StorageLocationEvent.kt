/*
 * Holds compile-time constants for the storage-location API path and action names, including
 * listing by warehouse or zone; the private constructor blocks instances.
 */
package com.seldaro.core.feature.inventory.location.event

class StorageLocationEvent private constructor() {
    companion object {
        const val api:String="/api/storage-location/"

        const val create: String ="create"
        const val update: String = "update"
        const val delete: String = "delete"
        const val list: String = "list"
        const val listByWarehouse: String = "list-by-warehouse"
        const val listByZone: String = "list-by-zone"
        const val retrieve: String = "get"
    }
}
