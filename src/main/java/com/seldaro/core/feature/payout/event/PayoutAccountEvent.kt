/*
 * Compile-time string constants name the create, retrieve, update and delete events for payout
 * accounts, plus an API path prefix.
 */
package com.seldaro.core.feature.payout.event

/**
 * The private constructor blocks instances, so only the companion constants are used.
 */
class PayoutAccountEvent private constructor() {
    companion object {
        const val create = "CREATE_PAYOUT_ACCOUNT"

        const val retrieve = "RETRIEVE_PAYOUT_ACCOUNT"

        const val update = "UPDATE_PAYOUT_ACCOUNT"

        const val delete = "DELETE_PAYOUT_ACCOUNT"

        const val api = "/api/payout/account/"
    }
}
