/*
 * Serializable request body carrying one warehouse id, which defaults to empty.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWarehouseRequest(
    val id: String = ""
)
