/*
 * Encodes a fulfillment lifecycle as a string-keyed transition table and answers questions against
 * it: whether a status change is allowed, which statuses can follow, and whether item quantities
 * are fully picked or packed. Each non-terminal status moves to exactly one next step or to
 * FAILED. DELIVERED and FAILED have no exits. The repository is resolved from Koin's root scope
 * when the handler is constructed.
 */
package com.seldaro.commerce.feature.fulfillment.handler

import com.seldaro.commerce.feature.fulfillment.repository.IFulfillmentRepository
import com.seldaro.core.feature.fulfillment.model.Fulfillment
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class FulfillmentHandler : DomainHandler<Any>() {

    val repository: IFulfillmentRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    // ---- Valid status transitions ----

    companion object {
        private val validTransitions: Map<String, Set<String>> = mapOf(
            "PENDING" to setOf("PICKING", "FAILED"),
            "PICKING" to setOf("PICKED", "FAILED"),
            "PICKED" to setOf("PACKING", "FAILED"),
            "PACKING" to setOf("PACKED", "FAILED"),
            "PACKED" to setOf("READY_TO_SHIP", "FAILED"),
            "READY_TO_SHIP" to setOf("SHIPPED", "FAILED"),
            "SHIPPED" to setOf("DELIVERED", "FAILED"),
            "DELIVERED" to emptySet(),
            "FAILED" to emptySet()
        )

        private val terminalStatuses: Set<String> = setOf(
            "DELIVERED",
            "FAILED"
        )

        // ---- Singleton ----

        fun shared(): FulfillmentHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    fun isValidTransition(from: String, to: String): Boolean {
        // Names are case-sensitive, and an unknown from-status yields false. For example, "PICKED"
        // to "PACKING" is allowed, but "PICKED" to "PACKED" is rejected because it skips a step.
        return from !in terminalStatuses &&
            validTransitions[from]?.contains(to) == true
    }

    fun nextStatuses(current: String): Set<String> {
        // Unknown and terminal statuses both yield an empty set.
        return validTransitions[current] ?: emptySet()
    }

    fun isFullyPicked(fulfillment: Fulfillment, items: List<FulfillmentItem>): Boolean {
        // An empty item list returns true, and picking more than the required quantity still
        // counts as fully picked.
        return items.all { it.pickedQuantity >= it.quantity }
    }

    fun isFullyPacked(fulfillment: Fulfillment, items: List<FulfillmentItem>): Boolean {
        return items.all { it.packedQuantity >= it.quantity }
    }
}
