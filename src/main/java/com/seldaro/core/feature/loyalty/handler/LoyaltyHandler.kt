package com.seldaro.core.feature.loyalty.handler

import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTier
import com.seldaro.core.feature.money.Money

/**
 * Default implementation of the loyalty handler
 */
class LoyaltyHandler : ILoyaltyHandler {
    
    /**
     * Calculate points earned from a monetary transaction
     */
    override fun calculatePointsEarned(
        program: LoyaltyProgram,
        account: LoyaltyAccount,
        currencyAmount: Money
    ): Int {
        // Zero or negative amounts earn nothing, so the result is never negative.
        if (!currencyAmount.isPositive) return 0
        
        // Find the tier multiplier if applicable
        val tier = program.tiers.find { it.name == account.currentTier }
        // An unmatched tier name falls back to 1.0. Example: 12.50 at 2 points per unit with
        // multiplier 1.5 gives 37.5, truncated to 37.
        val multiplier = tier?.multiplier ?: 1.0
        
        // Calculate base points and apply multiplier
        return (currencyAmount.toDouble() * program.pointsPerCurrencyUnit * multiplier).toInt()
    }
    
    /**
     * Calculate monetary value of redeemed points
     */
    override fun calculateRedemptionValue(
        program: LoyaltyProgram,
        points: Int
    ): Money {
        // Non-positive points are worth zero, never a negative amount.
        if (points <= 0) return Money.ZERO
        
        // Example: 500 points at 0.01 per point gives 5.0.
        val value = points * program.currencyUnitsPerPoint
        return Money.fromDouble(value)
    }
    
    /**
     * Check if points can be redeemed based on program rules
     */
    override fun canRedeem(
        program: LoyaltyProgram,
        account: LoyaltyAccount,
        points: Int
    ): Boolean {
        // Checked first so a zero minimum cannot admit non-positive redemptions.
        if (points <= 0) return false
        
        // Check minimum redemption threshold
        if (points < program.minimumRedemptionPoints) return false
        
        // Check if the account has enough points
        if (account.pointsBalance < points) return false
        
        return true
    }
    
    /**
     * Determine the appropriate tier based on points
     */
    override fun determineTier(
        program: LoyaltyProgram,
        lifetimePoints: Int
    ): LoyaltyTier? {
        if (program.tiers.isEmpty()) return null
        
        // Sort tiers by minimum points requirement (descending)
        val sortedTiers = program.tiers
            .filter { lifetimePoints >= it.minPoints }
            .sortedByDescending { it.minPoints }
            
        // The highest threshold met wins. This is null when points are below every minimum. On
        // equal minPoints, the tier listed first wins because the sort is stable.
        return sortedTiers.firstOrNull()
    }
    
    /**
     * Check if a customer should be upgraded to a new tier
     */
    override fun shouldUpgradeTier(
        program: LoyaltyProgram,
        account: LoyaltyAccount
    ): Boolean {
        val appropriateTier = determineTier(program, account.lifetimePoints) ?: return false
        // Any name mismatch returns true, whether the computed tier ranks above or below the
        // current one.
        return appropriateTier.name != account.currentTier
    }
    
    /**
     * Validate a loyalty program configuration
     */
    override fun validateProgram(program: LoyaltyProgram): List<String> {
        // All problems are collected rather than stopping at the first; an empty list means valid.
        val errors = mutableListOf<String>()
        
        if (program.businessId.isBlank()) {
            errors.add("businessId is required")
        }
        
        if (program.name.isBlank()) {
            errors.add("name is required")
        }
        
        if (program.pointsPerCurrencyUnit <= 0) {
            errors.add("pointsPerCurrencyUnit must be positive")
        }
        
        if (program.currencyUnitsPerPoint <= 0) {
            errors.add("currencyUnitsPerPoint must be positive")
        }
        
        // Zero is allowed, leaving only canRedeem's points > 0 check.
        if (program.minimumRedemptionPoints < 0) {
            errors.add("minimumRedemptionPoints cannot be negative")
        }
        
        return errors
    }
}
