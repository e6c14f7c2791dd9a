package com.seldaro.core.feature.inventory.location.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Storage location definition within a warehouse, addressed by
 * zone/aisle/rack/shelf/bin.
 */
@Serializable
data class StorageLocation(
    /** Parent warehouse ID. */
    val warehouseId: String = "",
    /** Parent business ID. */
    val businessId: String = "",

    /** Zone identifier */
    val zone: String = "",
    /** Row/aisle identifier within the zone */
    val aisle: String = "",
    /** Rack number within the aisle */
    val rack: String = "",
    /** Shelf level within the rack */
    val shelf: String = "",
    /** Specific bin within the shelf */
    val bin: String = "",

    /** Human-readable full path, e.g. "ZONE-A-AISLE-01-RACK-02-SHELF-B-BIN-03" */
    val fullPath: String = "",
    /** One of the TYPE_* constants */
    val type: String = TYPE_STORAGE,
    /** Max units this location can hold */
    val capacity: Int = 0,
    /** Current occupancy count */
    val currentOccupancy: Int = 0,
    val isActive: Boolean = true,
    /** Temperature zone: "COLD", "FROZEN", "AMBIENT", or empty */
    val temperature: String = "",    // COLD | FROZEN | AMBIENT | ""
) : BaseDataClass() {
    /**
     * These are plain strings rather than enums, so they serialize as-is, and nothing here rejects
     * a type or temperature outside this set.
     */
    companion object {
        const val TYPE_RECEIVING  = "RECEIVING"
        /**
         * This is the default for type, also used when serialized data omits the field.
         */
        const val TYPE_STORAGE    = "STORAGE"
        const val TYPE_PICKING    = "PICKING"
        const val TYPE_SHIPPING   = "SHIPPING"
        const val TYPE_QUARANTINE = "QUARANTINE"
        const val TYPE_RETURNS    = "RETURNS"

        /**
         * No constant covers the empty temperature, which is the property's default when no zone
         * is set.
         */
        const val TEMP_FROZEN = "FROZEN"
        const val TEMP_COLD   = "COLD"
        const val TEMP_AMBIENT = "AMBIENT"
    }
}
