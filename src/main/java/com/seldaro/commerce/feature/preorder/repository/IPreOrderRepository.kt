/*
 * Declares a store of pre-order and backorder settings, each value read as a StateFlow and
 * replaced only through its matching suspend emit method.
 */
package com.seldaro.commerce.feature.preorder.repository

import com.seldaro.core.feature.preorder.model.BackorderConfig
import com.seldaro.core.feature.preorder.model.PreOrder
import kotlinx.coroutines.flow.StateFlow

interface IPreOrderRepository {
    /**
     * Collectors get the current value at once on subscribing.
     */
    val preOrder: StateFlow<PreOrder>
    suspend fun emitPreOrder(value: PreOrder)
    val allPreOrders: StateFlow<List<PreOrder>>
    suspend fun emitAllPreOrders(value: List<PreOrder>)
    val backorderConfig: StateFlow<BackorderConfig>
    suspend fun emitBackorderConfig(value: BackorderConfig)
    val allBackorderConfigs: StateFlow<List<BackorderConfig>>
    suspend fun emitAllBackorderConfigs(value: List<BackorderConfig>)
}
