/*
 * Adapts the core loyalty rules for commerce code that works in plain Double amounts. Earning,
 * redemption, eligibility and tier checks go to one private LoyaltyHandler, with amounts converted
 * to Money on the way in and back to Double on the way out. Formatting helpers then turn those
 * results into display text.
 */
package com.seldaro.commerce.feature.loyalty.handler

import com.seldaro.core.feature.loyalty.handler.LoyaltyHandler
import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.money.Money
import kotlin.math.round
import org.koin.mp.KoinPlatform

class LoyaltyCommerceHandler {
    
    /**
     * Each instance owns its own core handler, and every calculation below goes through it.
     */
    private val coreHandler = LoyaltyHandler()

    // ── Core Logic Wrappers ────────────────────────────────────────────────────

    fun calculatePointsEarned(program: LoyaltyProgram, account: LoyaltyAccount, currencyAmount: Double): Int {
        // The Double amount becomes Money before the core sees it, so callers never handle Money.
        return coreHandler.calculatePointsEarned(program, account, Money.fromDouble(currencyAmount))
    }

    fun calculateRedemptionValue(program: LoyaltyProgram, points: Int): Double {
        return coreHandler.calculateRedemptionValue(program, points).toDouble()
    }

    fun canRedeem(program: LoyaltyProgram, account: LoyaltyAccount, points: Int): Boolean {
        return coreHandler.canRedeem(program, account, points)
    }

    fun shouldUpgradeTier(program: LoyaltyProgram, account: LoyaltyAccount): Boolean {
        return coreHandler.shouldUpgradeTier(program, account)
    }

    // ── UI Formatting Helpers ──────────────────────────────────────────────────

    fun formatPointsBalance(points: Int): String {
        return "$points pts"
    }

    /**
     * Runs the same core calculation as calculateRedemptionValue. A value of 7.456 becomes 745.6,
     * rounds to 746 and prints as "Rs. 7.46". A value of 7.5 prints as "Rs. 7.5" because Double
     * keeps no trailing zero.
     */
    fun formatRedemptionValue(program: LoyaltyProgram, points: Int): String {
        val value = coreHandler.calculateRedemptionValue(program, points).toDouble()
        // Round to two decimal places
        val rounded = round(value * 100.0) / 100.0
        return "Rs. $rounded"
    }

    companion object {
        /**
         * Resolves the instance from Koin's global container on every call. Koin must be started
         * with a definition for this class, or get() throws.
         */
        fun shared(): LoyaltyCommerceHandler = KoinPlatform.getKoin().get()
    }
}
