/*
 * Serializable withdrawal request naming a gathering, a payout account, an amount and a
 * withdraw-all flag; every field has a default.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawalRequest(
    val gatheringId: String = "",
    val payoutAccountId: String = "",
    val amount: Long = 0L,
    val withdrawAll: Boolean = false
)
