/*
 * String constants for a commission API path and event names for rules, earnings and payouts.
 */
package com.seldaro.core.feature.commission.event

/**
 * The private constructor blocks instances, so the values are read through the companion, as in
 * CommissionEvent.createRule.
 */
class CommissionEvent private constructor() {
    companion object {

        /**
         * The path ends with a slash.
         */
        const val api = "/api/commission/"

        /* 🧾 COMMISSION RULE EVENTS */
        const val createRule = "CREATE_COMMISSION_RULE"
        const val retrieveRules = "RETRIEVE_COMMISSION_RULES"
        const val updateRule = "UPDATE_COMMISSION_RULE"

        /* 💰 COMMISSION EARNING EVENTS */
        const val createEarning = "CREATE_COMMISSION_EARNING"
        const val retrieveEarnings = "RETRIEVE_COMMISSION_EARNINGS"
        const val updateEarningStatus = "UPDATE_EARNING_STATUS"

        /* 🏦 PAYOUT EVENTS */
        const val createPayout = "CREATE_PAYOUT"
        const val retrievePayouts = "RETRIEVE_PAYOUTS"
        const val updatePayoutStatus = "UPDATE_PAYOUT_STATUS"
    }
}
