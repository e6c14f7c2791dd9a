/*
 * Defines a store for one current fulfillment and a list of all fulfillments, each readable as a
 * StateFlow and replaced through a suspend emit.
 */
package com.seldaro.commerce.feature.fulfillment.repository

import com.seldaro.core.feature.fulfillment.model.Fulfillment

import kotlinx.coroutines.flow.StateFlow

interface IFulfillmentRepository {
    val fulfillment: StateFlow<Fulfillment>
    suspend fun emitFulfillment(value: Fulfillment)

    val allFulfillments: StateFlow<List<Fulfillment>>
    suspend fun emitAllFulfillments(value: List<Fulfillment>)
}
