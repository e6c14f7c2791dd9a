/*
 * Holds transfer order state as three read-only StateFlows: the loaded list, the selected order
 * and the order under edit. The internal emit functions change them, and clear() resets all three.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.repository

import com.seldaro.core.feature.inventory.transferOrder.model.TransferOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TransferOrderRepository {
    private val _allTransferOrders = MutableStateFlow<List<TransferOrder>>(mutableListOf())
    val allTransferOrders: StateFlow<List<TransferOrder>> = _allTransferOrders
    private val _selectedTransferOrder = MutableStateFlow<TransferOrder?>(null)
    val selectedTransferOrder: StateFlow<TransferOrder?> = _selectedTransferOrder
    private val _editTransferOrder = MutableStateFlow<TransferOrder?>(null)
    val editTransferOrder: StateFlow<TransferOrder?> = _editTransferOrder

    /**
     * Emitting to a MutableStateFlow sets its value without suspending, and an equal value leaves
     * collectors unnotified.
     */
    internal suspend fun emitAllTransferOrders(value: List<TransferOrder>) = _allTransferOrders.emit(value)
    internal suspend fun emitSelectedTransferOrder(value: TransferOrder?) = _selectedTransferOrder.emit(value)
    internal suspend fun emitEditTransferOrder(value: TransferOrder?) = _editTransferOrder.emit(value)

    /**
     * Assigns value directly so it can run from non-suspending code, leaving an empty list and
     * both orders null.
     */
    fun clear() {
        _allTransferOrders.value = mutableListOf()
        _selectedTransferOrder.value = null
        _editTransferOrder.value = null
    }
}
