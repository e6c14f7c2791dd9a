/*
 * Serializable paged request for one warehouse's stock records: page zero, fifty per page by
 * default.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWarehouseStocksByWarehouseRequest(
    val warehouseId: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
