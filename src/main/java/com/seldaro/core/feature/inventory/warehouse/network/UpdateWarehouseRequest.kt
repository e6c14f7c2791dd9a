package com.seldaro.core.feature.inventory.warehouse.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a request can be built or decoded from any subset of fields.
 */
@Serializable
data class UpdateWarehouseRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val address: String = "",
    val type: String = "WAREHOUSE",
    val isActive: Boolean = true,
    val capacity: Long = 0,
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val postalCode: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val notes: String = ""
)
