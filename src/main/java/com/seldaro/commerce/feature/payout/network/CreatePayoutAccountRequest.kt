package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/** Body of CREATE_PAYOUT_ACCOUNT: the seller's bank or UPI details for a new payout account. */
@Serializable
data class CreatePayoutAccountRequest(
    val sellerId: String = "",
    val bankName: String = "",
    @Serializable(with = PiiSerializer::class)
    val accountNumber: String = "",
    @Serializable(with = PiiSerializer::class)
    val ifscCode: String = "",
    @Serializable(with = PiiSerializer::class)
    val upiId: String = "",
    val gatheringId: String = "",
)
