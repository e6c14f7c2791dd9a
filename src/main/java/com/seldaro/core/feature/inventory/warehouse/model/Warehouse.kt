/*
 * Describes one serializable warehouse record for a business, with location, contact and capacity
 * data; every field has a default, so construction or decoding can omit any field.
 */
package com.seldaro.core.feature.inventory.warehouse.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class Warehouse(
    val businessId: String = "",
    val name: String = "",
    val address: String = "",
    val type: String = TYPE_WAREHOUSE,
    val isActive: Boolean = true,
    val capacity: Long = 0,
    val city: String = "", val state: String = "", val country: String = "", val postalCode: String = "",
    val contactName: String = "", val contactPhone: String = "",
    val notes: String = "",
) : BaseDataClass() {
    companion object {
        /**
         * These are the values for type; a Warehouse built without one gets TYPE_WAREHOUSE.
         */
        const val TYPE_WAREHOUSE = "WAREHOUSE"
        const val TYPE_STORE = "STORE"
        const val TYPE_DROPSHIP = "DROPSHIP"
    }
}
