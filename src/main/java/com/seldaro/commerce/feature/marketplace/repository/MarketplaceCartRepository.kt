/*
 * Holds the marketplace cart, order list, selected order and loading flag as state flows that
 * observers collect. Each public property exposes its private mutable flow only as a read-only
 * view. That leaves this class's setters and clear, plus the internal emit functions for
 * same-module code, as the only writers. The setters and clear assign values directly without
 * suspending, while the emit functions suspend.
 */
package com.seldaro.commerce.feature.marketplace.repository

import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MarketplaceCartRepository {

    /**
     * A null cart means none has been loaded, and clear returns it to null.
     */
    private val _cartState = MutableStateFlow<CartSummary?>(null)
    val cart: StateFlow<CartSummary?> get() = _cartState
    private val _ordersState = MutableStateFlow<List<MarketplaceOrder>>(emptyList())
    val orders: StateFlow<List<MarketplaceOrder>> get() = _ordersState
    private val _selectedOrderState = MutableStateFlow<MarketplaceOrder?>(null)
    val selectedOrder: StateFlow<MarketplaceOrder?> get() = _selectedOrderState
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState

    /**
     * As with any StateFlow, pushing a value equal to the current one does not notify collectors.
     */
    internal suspend fun emitCart(value: CartSummary?) { _cartState.emit(value) }
    internal suspend fun emitOrders(value: List<MarketplaceOrder>) { _ordersState.emit(value) }
    internal suspend fun emitSelectedOrder(value: MarketplaceOrder?) { _selectedOrderState.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    /**
     * Sets the value synchronously, so cart read right after holds the new value.
     */
    fun setCart(value: CartSummary?) { _cartState.value = value }
    fun setSelectedOrder(value: MarketplaceOrder?) { _selectedOrderState.value = value }

    /**
     * Sets every value synchronously.
     */
    fun clear() {
        // The four flows are reset one after another, so a collector of one may briefly see the
        // others still holding old values.
        _cartState.value = null
        _ordersState.value = emptyList()
        _selectedOrderState.value = null
        _isLoadingState.value = false
    }

}
