/*
 * Holds string identifiers for step-up actions and joins an action with a gathering id into a
 * scope string.
 */
package com.seldaro.core.feature.gathering.network

/**
 * Step-up action identifiers.
 */
object StepUpAction {
    const val GIFT_WITHDRAW = "gift_withdraw"
    const val PAYOUT_ADD = "payout_add"
    const val GRANT_OWNER = "grant_owner"
    const val TRANSFER = "transfer"

    /**
     * Lists the four action constants in declaration order; a new constant is left out until it is
     * also added here.
     */
    val ALL = listOf(GIFT_WITHDRAW, PAYOUT_ADD, GRANT_OWNER, TRANSFER)

    /** Builds the scope as `"<action>:<gatheringId>"`. */
    fun scope(action: String, gatheringId: String): String = "$action:$gatheringId"
}
