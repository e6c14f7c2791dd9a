package com.seldaro.core.feature.gathering.feature.gift.network

import kotlinx.serialization.Serializable

/**
 * Request body of the `/payout/add` call: the organizer's bank account for withdrawals. A blank
 * gatheringId leaves the account unlinked (see [com.seldaro.core.feature.gathering.feature.gift.model.PayoutAccountView]).
 */
@Serializable
data class AddPayoutAccountRequest(
    val accountHolderName: String = "",
    val accountNumber: String = "",
    val ifsc: String = "",
    val bankName: String = "",
    val isDefault: Boolean = false,
    val gatheringId: String = "",
)
