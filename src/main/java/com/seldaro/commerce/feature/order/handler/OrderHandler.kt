/*
 * Holds order domain rules for OrderViewModel: a fixed table of allowed status changes that
 * isValidTransition consults, the choice of delivery type from an address id, and clamped money
 * arithmetic where a negative difference becomes 0.0 (subtotal 20.0 minus discount 35.0 gives
 * 0.0). The handler also exposes an IOrderRepository taken from the global Koin container at
 * construction. That binding must therefore be registered before any OrderHandler is created,
 * including through shared().
 */
package com.seldaro.commerce.feature.order.handler

import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class OrderHandler : DomainHandler<OrderViewModel>() {

    /**
     * Resolved once, when the handler is constructed, not on each call; if Koin has no
     * IOrderRepository definition, creating the handler fails.
     */
    private val repository: IOrderRepository =
        KoinPlatform.getKoin().get<IOrderRepository>()

    companion object {
        // isValidTransition checks this set first and rejects any move out of these statuses
        // before reading the table; DECLINED is not listed here but still has no successors,
        // because its table entry is empty.
        private val terminalStatuses = setOf(
            OrderStatus.COMPLETED,
            OrderStatus.CANCELLED,
            OrderStatus.REFUNDED,
        )

        // Maps each status to the statuses it may move to directly; a status that is absent from
        // the map, or mapped to an empty set, has no allowed successors.
        private val validTransitions: Map<OrderStatus, Set<OrderStatus>> = mapOf(
            OrderStatus.INITIATED                    to setOf(OrderStatus.PLACED, OrderStatus.CANCELLED),
            OrderStatus.PLACED                       to setOf(OrderStatus.PENDING, OrderStatus.CONFIRMED, OrderStatus.CANCELLED),
            OrderStatus.PENDING                      to setOf(OrderStatus.CONFIRMED, OrderStatus.AWAITING_PAYMENT, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_CONFIRMATION        to setOf(OrderStatus.CONFIRMED, OrderStatus.CANCELLED),
            OrderStatus.CONFIRMED                    to setOf(OrderStatus.AWAITING_FULFILMENT, OrderStatus.AWAITING_SHIPMENT, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_PAYMENT             to setOf(OrderStatus.CONFIRMED, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_FULFILMENT          to setOf(OrderStatus.AWAITING_SHIPMENT, OrderStatus.AWAITING_PICKUP, OrderStatus.FULFILLED, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_SHIPMENT            to setOf(OrderStatus.SHIPPED, OrderStatus.CANCELLED),
            OrderStatus.AWAITING_PICKUP              to setOf(OrderStatus.PARTIALLY_PICKUP, OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.PARTIALLY_PICKUP             to setOf(OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.PARTIALLY_SHIPPED            to setOf(OrderStatus.SHIPPED, OrderStatus.CANCELLED),
            OrderStatus.SHIPPED                      to setOf(OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.FULFILLED                    to setOf(OrderStatus.COMPLETED, OrderStatus.CANCELLED),
            OrderStatus.COMPLETED                    to emptySet(),
            OrderStatus.CANCELLED                    to emptySet(),
            OrderStatus.DECLINED                     to emptySet(),
            OrderStatus.REFUNDED                     to emptySet(),
            OrderStatus.PARTIALLY_REFUNDED           to setOf(OrderStatus.REFUNDED),
            OrderStatus.DISPUTED                     to setOf(OrderStatus.REFUNDED, OrderStatus.PARTIALLY_REFUNDED, OrderStatus.COMPLETED),
            OrderStatus.MANUAL_VERIFICATION_REQUIRED to setOf(OrderStatus.CONFIRMED, OrderStatus.CANCELLED),
        )

        // Returns whatever instance Koin provides for OrderHandler, so whether callers share one
        // instance depends on how the module declares it.
        fun shared(): OrderHandler = KoinPlatform.getKoin().get<OrderHandler>()
    }

    fun getRepository(): IOrderRepository = repository

    /** Returns TAKE_AWAY when addressId is empty, DELIVERY otherwise. */
    fun resolveDeliveryType(addressId: String): String =
        if (addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY"

    /** Returns true when [to] is a valid next status from [from]. */
    fun isValidTransition(from: OrderStatus, to: OrderStatus): Boolean {
        if (terminalStatuses.contains(from)) return false
        // A lookup miss yields null, and the == true comparison turns it into false; for example
        // PLACED to CONFIRMED gives true, while SHIPPED to PLACED gives false.
        return validTransitions[from]?.contains(to) == true
    }

    /** effectiveTotal = max(0, subtotal - discount) */
    fun calculateEffectiveTotal(subtotal: Double, discount: Double): Double =
        maxOf(0.0, subtotal - discount)

    /** outstandingBalance = max(0, totalAmount - clearedAmount) */
    fun calculateOutstandingBalance(totalAmount: Double, clearedAmount: Double): Double =
        maxOf(0.0, totalAmount - clearedAmount)
}
