package com.seldaro.core.feature.loyalty.handler

import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTier
import com.seldaro.core.feature.money.Money

/**
 * Interface for handling loyalty-related operations
 */
interface ILoyaltyHandler {
    /**
     * Calculate points earned from a monetary transaction
     */
    fun calculatePointsEarned(
        program: LoyaltyProgram,
        account: LoyaltyAccount,
        currencyAmount: Money
    ): Int
    
    /**
     * Calculate monetary value of redeemed points
     */
    fun calculateRedemptionValue(
        program: LoyaltyProgram,
        points: Int
    ): Money
    
    /**
     * Check if points can be redeemed based on program rules
     */
    fun canRedeem(
        program: LoyaltyProgram,
        account: LoyaltyAccount,
        points: Int
    ): Boolean
    
    /**
     * Determine the appropriate tier based on points
     */
    fun determineTier(
        program: LoyaltyProgram,
        lifetimePoints: Int
    ): LoyaltyTier?
    
    /**
     * Check if a customer should be upgraded to a new tier
     */
    fun shouldUpgradeTier(
        program: LoyaltyProgram,
        account: LoyaltyAccount
    ): Boolean
    
    /**
     * Validate a loyalty program configuration
     */
    fun validateProgram(program: LoyaltyProgram): List<String>
}
