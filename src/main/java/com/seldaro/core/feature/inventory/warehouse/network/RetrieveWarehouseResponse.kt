/*
 * Serializable reply holding status and message strings plus a Warehouse payload that stays null
 * when absent.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import com.seldaro.core.feature.inventory.warehouse.model.Warehouse
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWarehouseResponse(
    val status: String = "",
    val message: String = "",
    val payload: Warehouse? = null
)
