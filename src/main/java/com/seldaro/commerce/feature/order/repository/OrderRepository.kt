/*
 * Keeps the current order and the order list in mutable state flows exposed read-only, starting
 * from Order() and an empty list.
 */
package com.seldaro.commerce.feature.order.repository

import com.seldaro.core.feature.order.model.Order

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OrderRepository : IOrderRepository {

    override val order: StateFlow<Order>
        get() = _orderState

    override suspend fun emitOrder(value: Order) {
        // A StateFlow emit replaces the value without suspending and does not notify collectors
        // when the new value equals the current one.
        _orderState.emit(value)
    }


    override val allOrder: StateFlow<List<Order>>
        get() = _allMutableOrder

    override suspend fun emitAllOrder(value: List<Order>) {
        _allMutableOrder.emit(value)
    }


    private val _orderState: MutableStateFlow<Order> =
        MutableStateFlow(
            Order()
        )
    private val _allMutableOrder: MutableStateFlow<List<Order>> =
        MutableStateFlow(mutableListOf())

    /**
     * Resets both flows to their starting values; this is only reachable through the concrete
     * class, not IOrderRepository.
     */
    fun clear() {
        _orderState.value = Order()
        _allMutableOrder.value = mutableListOf<Order>()
    }

}
