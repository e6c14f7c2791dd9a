/*
 * Holds pre-order and backorder state in memory, backing each read-only StateFlow with a private
 * MutableStateFlow that its emit method replaces. Start values are a default PreOrder, a default
 * BackorderConfig and empty lists, and clear restores them.
 */
package com.seldaro.commerce.feature.preorder.repository

import com.seldaro.core.feature.preorder.model.BackorderConfig
import com.seldaro.core.feature.preorder.model.PreOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PreOrderRepository : IPreOrderRepository {
    /**
     * A StateFlow skips a value equal to its current one, so emitting an equal PreOrder wakes no
     * collectors.
     */
    private val _preOrderState = MutableStateFlow(PreOrder())
    override val preOrder: StateFlow<PreOrder> = _preOrderState
    /**
     * Emitting to a MutableStateFlow never suspends; it just sets the value.
     */
    override suspend fun emitPreOrder(value: PreOrder) = _preOrderState.emit(value)

    private val _allPreOrdersState = MutableStateFlow<List<PreOrder>>(mutableListOf())
    override val allPreOrders: StateFlow<List<PreOrder>> = _allPreOrdersState
    override suspend fun emitAllPreOrders(value: List<PreOrder>) = _allPreOrdersState.emit(value)

    private val _backorderConfigState = MutableStateFlow(BackorderConfig())
    override val backorderConfig: StateFlow<BackorderConfig> = _backorderConfigState
    override suspend fun emitBackorderConfig(value: BackorderConfig) = _backorderConfigState.emit(value)

    private val _allBackorderConfigsState = MutableStateFlow<List<BackorderConfig>>(mutableListOf())
    override val allBackorderConfigs: StateFlow<List<BackorderConfig>> = _allBackorderConfigsState
    override suspend fun emitAllBackorderConfigs(value: List<BackorderConfig>) = _allBackorderConfigsState.emit(value)

    /**
     * Assigns values directly instead of emitting, so it can be called outside a coroutine.
     */
    fun clear() {
        _preOrderState.value = PreOrder()
        _allPreOrdersState.value = mutableListOf()
        _backorderConfigState.value = BackorderConfig()
        _allBackorderConfigsState.value = mutableListOf()
    }
}
