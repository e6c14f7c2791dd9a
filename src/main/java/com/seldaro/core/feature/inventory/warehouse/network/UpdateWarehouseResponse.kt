/*
 * Holds a decoded warehouse update reply; the defaults let absent status, message or payload
 * fields still decode.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import com.seldaro.core.feature.inventory.warehouse.model.Warehouse
import kotlinx.serialization.Serializable

@Serializable
data class UpdateWarehouseResponse(
    val status: String = "",
    val message: String = "",
    val payload: Warehouse? = null
)
