package com.seldaro.core.feature.gathering.feature.gift.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode records missing any key. Default
 * values are left out when encoding unless encodeDefaults is enabled.
 */
@Serializable
data class GiftWithdrawal(
    val gatheringId: String = "",                     // Gathering being withdrawn from
    val requestedByUserId: String = "",               // User who requested the withdrawal
    val payoutAccountId: String = "",                 // Payout account receiving funds
    val amount: Long = 0L,                            // Withdrawal amount
    val currency: String = "INR",
    val status: String = "PENDING",
    val transactionRef: String = "",                  // External transaction reference
    val note: String = "",                            // Optional note
    val isDeleted: Int = 0
) : BaseDataClass()
