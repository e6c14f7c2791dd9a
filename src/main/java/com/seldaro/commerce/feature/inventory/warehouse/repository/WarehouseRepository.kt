/*
 * Holds warehouse UI state in three StateFlows that collectors see through read-only views, while
 * only the internal emit helpers and clear() change them.
 */
package com.seldaro.commerce.feature.inventory.warehouse.repository

import com.seldaro.core.feature.inventory.warehouse.model.Warehouse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WarehouseRepository {
    private val _allWarehouses = MutableStateFlow<List<Warehouse>>(mutableListOf())
    val allWarehouses: StateFlow<List<Warehouse>> get() = _allWarehouses

    private val _selectedWarehouse = MutableStateFlow<Warehouse?>(null)
    val selectedWarehouse: StateFlow<Warehouse?> get() = _selectedWarehouse

    private val _editWarehouse = MutableStateFlow<Warehouse?>(null)
    val editWarehouse: StateFlow<Warehouse?> get() = _editWarehouse

    /**
     * emit on a MutableStateFlow never suspends, and collectors get nothing when the new value
     * equals the current one, so re-emitting an equal list causes no update.
     */
    internal suspend fun emitAllWarehouses(value: List<Warehouse>) = _allWarehouses.emit(value)
    internal suspend fun emitSelectedWarehouse(value: Warehouse?) = _selectedWarehouse.emit(value)
    internal suspend fun emitEditWarehouse(value: Warehouse?) = _editWarehouse.emit(value)

    /**
     * Assigns value directly and is not suspend, so it can reset all three flows from
     * non-coroutine code.
     */
    fun clear() {
        _allWarehouses.value = mutableListOf()
        _selectedWarehouse.value = null
        _editWarehouse.value = null
    }
}
