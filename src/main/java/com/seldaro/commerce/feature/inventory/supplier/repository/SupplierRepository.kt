/*
 * Keeps supplier UI state in three StateFlows: the full list, the selected supplier and the one
 * being edited. Each is exposed read-only, while changes go through the internal emit functions.
 */
package com.seldaro.commerce.feature.inventory.supplier.repository

import com.seldaro.core.feature.inventory.supplier.model.Supplier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SupplierRepository {
    private val _allSuppliers = MutableStateFlow<List<Supplier>>(mutableListOf())
    val allSuppliers: StateFlow<List<Supplier>> = _allSuppliers
    private val _selectedSupplier = MutableStateFlow<Supplier?>(null)
    val selectedSupplier: StateFlow<Supplier?> = _selectedSupplier
    private val _editSupplier = MutableStateFlow<Supplier?>(null)
    val editSupplier: StateFlow<Supplier?> = _editSupplier

    /**
     * StateFlow ignores an emit whose value equals the current one, so collectors are not notified
     * again for an equal list or supplier.
     */
    internal suspend fun emitAllSuppliers(value: List<Supplier>) = _allSuppliers.emit(value)
    internal suspend fun emitSelectedSupplier(value: Supplier?) = _selectedSupplier.emit(value)
    internal suspend fun emitEditSupplier(value: Supplier?) = _editSupplier.emit(value)

    /**
     * Assigns value directly, so it can be called outside a coroutine.
     */
    fun clear() {
        _allSuppliers.value = mutableListOf()
        _selectedSupplier.value = null
        _editSupplier.value = null
    }
}
