/*
 * Holds a gathering's gift money totals, split by bride, groom and couple, as a serializable data
 * class whose fields all have defaults, so it can be decoded with fields missing.
 */
package com.seldaro.core.feature.gathering.feature.gift.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Amounts are Long values in the given currency, INR by default.
 */
@Serializable
data class GiftWallet(
    val gatheringId: String = "",
    val currency: String = "INR",
    val totalNet: Long = 0,
    val availableBalance: Long = 0,
    val pendingTotal: Long = 0,
    val withdrawnTotal: Long = 0,
    val refundedTotal: Long = 0,

    val brideTotal: Long = 0,
    val groomTotal: Long = 0,
    val coupleTotal: Long = 0,

    val giftCount: Int = 0,
    val status: String = "ACTIVE",

    val isDeleted: Int = 0
): BaseDataClass()
