/*
 * Holds a decoded warehouse-list reply: a status, a message and the warehouses in payload.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import com.seldaro.core.feature.inventory.warehouse.model.Warehouse
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a field is absent, leaving empty text or an empty list.
 */
@Serializable
data class RetrieveWarehousesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Warehouse> = emptyList()
)
