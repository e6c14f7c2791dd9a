package com.seldaro.commerce.feature.preorder.handler

import com.seldaro.commerce.feature.preorder.repository.IPreOrderRepository
import com.seldaro.core.feature.preorder.model.PreOrderStatus
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * PreOrderHandler - pre-order domain rules (status transitions, balances, backorder limits).
 *
 * Resolved via Koin; use shared() to obtain the instance.
 */
class PreOrderHandler : DomainHandler<Any>() {

    companion object {
        private val terminalStatuses = setOf(
            PreOrderStatus.FULFILLED,
            PreOrderStatus.CANCELLED,
        )

        /** Valid state machine transitions: Map<FromStatus, Set<ToStatus>> */
        private val validTransitions: Map<PreOrderStatus, Set<PreOrderStatus>> = mapOf(
            PreOrderStatus.PENDING to setOf(PreOrderStatus.CONFIRMED, PreOrderStatus.CANCELLED),
            PreOrderStatus.CONFIRMED to setOf(PreOrderStatus.AVAILABLE, PreOrderStatus.CANCELLED),
            PreOrderStatus.AVAILABLE to setOf(PreOrderStatus.FULFILLED, PreOrderStatus.CANCELLED),
            PreOrderStatus.FULFILLED to emptySet(),
            PreOrderStatus.CANCELLED to emptySet(),
        )

        fun shared(): PreOrderHandler {
            return KoinPlatform.getKoin().get<PreOrderHandler>()
        }
    }

    /**
     * Resolved at construction, so IPreOrderRepository must be registered in a started Koin before
     * this handler is created.
     */
    val repository: IPreOrderRepository = KoinPlatform.getKoin().get<IPreOrderRepository>()

    // ── Validation helpers ──

    /**
     * Validates whether a state transition is allowed.
     * Terminal states (FULFILLED, CANCELLED) cannot transition.
     * Chain is strict: PENDING -> CONFIRMED -> AVAILABLE -> FULFILLED.
     */
    fun isValidTransition(from: PreOrderStatus, to: PreOrderStatus): Boolean {
        // Checked before the map so FULFILLED and CANCELLED stay final even if the map gains
        // targets for them.
        if (terminalStatuses.contains(from)) return false
        // Unlisted pairs are rejected, including same-status moves and skips such as PENDING to
        // AVAILABLE.
        return validTransitions[from]?.contains(to) == true
    }

    /**
     * Computes remaining balance, floored at 0.
     */
    fun calculateRemainingBalance(totalAmount: Double, depositAmount: Double): Double {
        // Overpayment floors at zero. A total of 100.0 with a 120.0 deposit gives 0.0, and a 30.0
        // deposit gives 70.0.
        return maxOf(0.0, totalAmount - depositAmount)
    }

    /**
     * Returns whether a new pre-order can be accepted given current count vs max.
     * 0 means unlimited.
     */
    fun canAcceptBackorder(currentCount: Int, maxAllowed: Int): Boolean {
        if (maxAllowed == 0) return true // 0 = unlimited
        // A negative maxAllowed rejects every non-negative count.
        return currentCount < maxAllowed
    }
}
