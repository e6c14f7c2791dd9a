/*
 * Adds stock arithmetic to a Koin-resolved handler; the helpers work only on the list they are
 * given and read no repository state. A stock is low only when it is strictly below a positive
 * minimum, so 9 of 10 counts as low but 10 of 10 does not.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.handler

import com.seldaro.commerce.feature.inventory.warehouseStock.repository.WarehouseStockRepository
import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class WarehouseStockHandler : DomainHandler<Any>() {

    val repository: WarehouseStockRepository = KoinPlatform.getKoin().get<WarehouseStockRepository>()

    companion object {
        fun shared(): WarehouseStockHandler = KoinPlatform.getKoin().get<WarehouseStockHandler>()
    }

    /**
     * An empty list sums to 0, and two stocks with 5 and 3 available give 8.
     */
    fun totalAvailableForProduct(stocks: List<WarehouseStock>): Long =
        stocks.sumOf { it.availableQty }

    // Only stocks with a configured minimum level count as low.
    fun lowStockWarehouses(stocks: List<WarehouseStock>): List<WarehouseStock> =
        stocks.filter { it.minStockLevel > 0 && it.availableQty < it.minStockLevel }
}
