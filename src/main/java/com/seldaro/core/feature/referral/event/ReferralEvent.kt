/*
 * Holds string constants for referral operations: one base API path and seven operation
 * identifiers.
 */
package com.seldaro.core.feature.referral.event

/**
 * The private constructor blocks instances, so callers read the values through the companion.
 */
internal class ReferralEvent private constructor() {
    companion object {
        const val api = "/api/referral/"
        const val createProgram = "CREATE_REFERRAL_PROGRAM"
        const val retrieveProgram = "RETRIEVE_REFERRAL_PROGRAM"
        const val updateProgram = "UPDATE_REFERRAL_PROGRAM"
        const val createReferral = "CREATE_REFERRAL"
        const val retrieveReferrals = "RETRIEVE_REFERRALS"
        const val applyReferralCode = "APPLY_REFERRAL_CODE"
        const val completeReferral = "COMPLETE_REFERRAL"
    }
}
