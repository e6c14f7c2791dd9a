/*
 * Keeps the current fulfillment and the list of all fulfillments in memory as state flows, which
 * start as an empty Fulfillment() and an empty list.
 */
package com.seldaro.commerce.feature.fulfillment.repository

import com.seldaro.core.feature.fulfillment.model.Fulfillment

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FulfillmentRepository: IFulfillmentRepository {
    private val _fulfillmentState = MutableStateFlow(Fulfillment())
    private val _allFulfillments = MutableStateFlow<List<Fulfillment>>(mutableListOf())

    /**
     * Exposed as read-only StateFlow, so only this class can replace the value.
     */
    override val fulfillment: StateFlow<Fulfillment> get() = _fulfillmentState
    override suspend fun emitFulfillment(value: Fulfillment) {
        _fulfillmentState.emit(value)
    }

    override val allFulfillments: StateFlow<List<Fulfillment>> get() = _allFulfillments
    override suspend fun emitAllFulfillments(value: List<Fulfillment>) {
        _allFulfillments.emit(value)
    }

    /**
     * Assigns values directly instead of emitting, so it can be called from non-suspending code
     * and resets both flows to their initial values.
     */
    fun clear() {
        _fulfillmentState.value = Fulfillment()
        _allFulfillments.value = mutableListOf()
    }
}
