/*
 * Holds purchase-order state in three StateFlows: the full list, the selected order and the order
 * being edited. Readers observe the public read-only flows, while writes go through internal emit
 * functions limited to this module, and clear resets all three synchronously.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder.repository

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PurchaseOrderRepository {
    /**
     * Starts empty. Because StateFlow skips a value equal to the current one, emitting an equal
     * list does not notify collectors.
     */
    private val _allPurchaseOrders = MutableStateFlow<List<PurchaseOrder>>(mutableListOf())
    private val _selectedPurchaseOrder = MutableStateFlow<PurchaseOrder?>(null)
    private val _editPurchaseOrder = MutableStateFlow<PurchaseOrder?>(null)

    val allPurchaseOrders: StateFlow<List<PurchaseOrder>> = _allPurchaseOrders
    val selectedPurchaseOrder: StateFlow<PurchaseOrder?> = _selectedPurchaseOrder
    val editPurchaseOrder: StateFlow<PurchaseOrder?> = _editPurchaseOrder

    internal suspend fun emitAllPurchaseOrders(value: List<PurchaseOrder>) =
        _allPurchaseOrders.emit(value)

    internal suspend fun emitSelectedPurchaseOrder(value: PurchaseOrder?) =
        _selectedPurchaseOrder.emit(value)

    internal suspend fun emitEditPurchaseOrder(value: PurchaseOrder?) =
        _editPurchaseOrder.emit(value)

    fun clear() {
        _allPurchaseOrders.value = mutableListOf()
        _selectedPurchaseOrder.value = null
        _editPurchaseOrder.value = null
    }
}
