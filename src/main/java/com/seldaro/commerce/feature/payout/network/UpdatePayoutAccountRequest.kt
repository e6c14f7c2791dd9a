package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/** Body of UPDATE_PAYOUT_ACCOUNT: blank or null fields are left unchanged. */
@Serializable
data class UpdatePayoutAccountRequest(
    val id: String = "",
    val bankName: String = "",
    @Serializable(with = PiiSerializer::class)
    val accountNumber: String = "",
    @Serializable(with = PiiSerializer::class)
    val ifscCode: String = "",
    @Serializable(with = PiiSerializer::class)
    val upiId: String = "",
    val isDefault: Boolean? = null,
)
