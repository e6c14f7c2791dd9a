/*
 * Serializable response carrying one page of warehouse stock records, plus a status, a message and
 * the paging totals.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the incoming JSON decode to these values.
 */
@Serializable
data class RetrieveWarehouseStocksResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<WarehouseStock> = emptyList(),
    val page: Int = 0,
    val limit: Int = 50,
    val total: Long = 0,
    val hasMore: Boolean = false
)
