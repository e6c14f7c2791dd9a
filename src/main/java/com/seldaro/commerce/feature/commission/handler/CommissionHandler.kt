package com.seldaro.commerce.feature.commission.handler

import com.seldaro.commerce.feature.commission.repository.ICommissionRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class CommissionHandler : DomainHandler<Any>() {

    val repository: ICommissionRepository = KoinPlatform.getKoin().get()

    /**
     * Statuses must match exactly; an unknown from-status returns false, and PAID allows no
     * further step.
     */
    fun isValidEarningTransition(from: String, to: String): Boolean {
        return validEarningTransitions[from]?.contains(to) ?: false
    }

    /**
     * A FAILED payout may return to PENDING for another attempt; COMPLETED is final.
     */
    fun isValidPayoutTransition(from: String, to: String): Boolean {
        return validPayoutTransitions[from]?.contains(to) ?: false
    }

    /**
     * Calculate commission amount given an order amount and active rule data.
     *
     * @param orderAmount The order total
     * @param ruleType "PERCENTAGE" or "FIXED"
     * @param rate The commission rate (percentage or fixed amount)
     * @param minOrderValue Minimum order value for commission to apply
     * @return Calculated commission amount
     */
    fun calculateCommission(
        orderAmount: Double,
        ruleType: String,
        rate: Double,
        minOrderValue: Double
    ): Double {
        // An order exactly at minOrderValue still earns commission.
        if (orderAmount < minOrderValue) return 0.0
        // PERCENTAGE treats rate as a percent: 200.0 at 5.0 gives 10.0. FIXED returns rate
        // whatever the order size; any other type gives 0.0.
        return when (ruleType) {
            "PERCENTAGE" -> orderAmount * (rate / 100.0)
            "FIXED" -> rate
            else -> 0.0
        }
    }

    companion object {
        fun shared(): CommissionHandler = KoinPlatform.getKoin().get()

        /** Valid earning status transitions */
        private val validEarningTransitions = mapOf(
            "PENDING" to setOf("APPROVED"),
            "APPROVED" to setOf("PAID"),
            "PAID" to emptySet()
        )

        /** Valid payout status transitions */
        private val validPayoutTransitions = mapOf(
            "PENDING" to setOf("PROCESSING", "FAILED"),
            "PROCESSING" to setOf("COMPLETED", "FAILED"),
            "COMPLETED" to emptySet(),
            "FAILED" to setOf("PENDING")
        )
    }
}
