/*
 * Holds warehouse stock state in three StateFlows: the full stock list, one selected stock, and a
 * separate per-product list, so loading one product's stocks leaves allStocks as it was.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.repository

import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WarehouseStockRepository {
    private val _allStocks = MutableStateFlow<List<WarehouseStock>>(mutableListOf())
    val allStocks: StateFlow<List<WarehouseStock>> get() = _allStocks

    private val _selectedStock = MutableStateFlow<WarehouseStock?>(null)
    val selectedStock: StateFlow<WarehouseStock?> get() = _selectedStock

    private val _productStocks = MutableStateFlow<List<WarehouseStock>>(mutableListOf())
    val productStocks: StateFlow<List<WarehouseStock>> get() = _productStocks

    /**
     * These never suspend, and a value equal to the current one is dropped, so collectors see no
     * change when the same value is emitted again.
     */
    internal suspend fun emitAllStocks(value: List<WarehouseStock>) = _allStocks.emit(value)
    internal suspend fun emitSelectedStock(value: WarehouseStock?) = _selectedStock.emit(value)
    internal suspend fun emitProductStocks(value: List<WarehouseStock>) = _productStocks.emit(value)

    /**
     * A non-suspending reset of all three flows to their initial empty list or null.
     */
    fun clear() {
        _allStocks.value = mutableListOf()
        _selectedStock.value = null
        _productStocks.value = mutableListOf()
    }
}
