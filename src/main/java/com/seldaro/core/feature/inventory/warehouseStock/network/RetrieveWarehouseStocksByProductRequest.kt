/*
 * Serializable request body selecting stock records for one product within one business.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWarehouseStocksByProductRequest(
    val productId: String = "",
    val businessId: String = ""
)
