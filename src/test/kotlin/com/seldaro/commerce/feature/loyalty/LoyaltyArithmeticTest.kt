/*
 * Checks LoyaltyCommerceHandler's points earning, redemption value, redemption limits and tier
 * upgrade. It uses one program with SILVER at 0 and GOLD at 1,000 with a 1.5 multiplier, and one
 * GOLD account with 150 points to spend and 1,200 lifetime points.
 */
package com.seldaro.commerce.feature.loyalty

import com.seldaro.commerce.feature.loyalty.handler.LoyaltyCommerceHandler
import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTier
import org.junit.Assert.assertEquals
import org.junit.Test

class LoyaltyArithmeticTest {
    private val handler = LoyaltyCommerceHandler()
    private val program = LoyaltyProgram(
        pointsPerCurrencyUnit = 2.0,
        currencyUnitsPerPoint = 0.25,
        minimumRedemptionPoints = 100,
        tiers = listOf(LoyaltyTier("SILVER", 0), LoyaltyTier("GOLD", 1_000, multiplier = 1.5)),
    )

    @Test
    fun pointsUseTheTierMultiplierAndRedemptionNeedsMinimumAndBalance() {
        val gold = LoyaltyAccount(pointsBalance = 150, lifetimePoints = 1_200, currentTier = "GOLD")
        // 100.40 × 2 points per unit × 1.5 for GOLD = 301.2, which comes back as 301; a zero
        // amount earns nothing.
        assertEquals(301, handler.calculatePointsEarned(program, gold, 100.40))
        assertEquals(0, handler.calculatePointsEarned(program, gold, 0.0))
        // 120 points × 0.25 = 30.0, formatted with "Rs. " and one decimal.
        assertEquals(30.0, handler.calculateRedemptionValue(program, 120), 0.0)
        assertEquals("Rs. 30.0", handler.formatRedemptionValue(program, 120))
        // Redemption needs at least the 100-point minimum and no more than the 150-point balance,
        // so 99 and 151 both fail.
        assertEquals(true, handler.canRedeem(program, gold, 120))
        assertEquals(false, handler.canRedeem(program, gold, 99))
        assertEquals(false, handler.canRedeem(program, gold, 151))
        // Lifetime points of 1,200 pass GOLD's 1,000 threshold while the spendable balance is only
        // 150, so a SILVER account should move up.
        assertEquals(true, handler.shouldUpgradeTier(program, gold.copy(currentTier = "SILVER")))
    }
}
