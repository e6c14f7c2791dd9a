package com.seldaro.core.feature.loyalty.event

/**
 * Event identifiers for the loyalty feature
 */
object LoyaltyEvent {
    // Base API path
    const val api = "/api/loyalty"
    
    // Program events
    const val createProgram = "/create_program"
    const val updateProgram = "/update_program"
    const val retrieveProgram = "/retrieve_program"
    
    // Account events
    const val enrollCustomer = "/enroll"
    const val getAccount = "/account"
    const val getBalance = "/balance"
    
    // Points events
    const val earnPoints = "/earn"
    /**
     * Appended to api, this gives /api/loyalty/redeem; the leading slash supplies the separator.
     */
    const val redeemPoints = "/redeem"
    const val getHistory = "/history"
    
    // Tier events
    const val upgradeTier = "/upgrade_tier"
}
