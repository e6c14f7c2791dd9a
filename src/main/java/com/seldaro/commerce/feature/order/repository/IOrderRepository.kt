/*
 * Declares the current order and the list of all orders as read-only state flows, each with a
 * suspend setter.
 */
package com.seldaro.commerce.feature.order.repository

import com.seldaro.core.feature.order.model.Order

import kotlinx.coroutines.flow.StateFlow

interface IOrderRepository {
    val order: StateFlow<Order>
    suspend fun emitOrder(value: Order)
    val allOrder: StateFlow<List<Order>>
    suspend fun emitAllOrder(value: List<Order>)
}
