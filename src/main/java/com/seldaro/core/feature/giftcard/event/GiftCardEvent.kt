/*
 * Holds the gift card API base path and one sub-path per operation, all as compile-time string
 * constants.
 */
package com.seldaro.core.feature.giftcard.event

object GiftCardEvent {
    const val api = "/api/giftcard"

    const val create = "/create"
    const val retrieve = "/retrieve"
    const val retrieveAll = "/retrieve_all"
    const val redeem = "/redeem"
    const val checkBalance = "/check_balance"
    const val disable = "/disable"
    const val getTransactions = "/transactions"
}
