/*
 * Holds one referral between a referrer and a referee under a program and code, with separate
 * status strings for the referral and for each side's reward, plus Money reward amounts encoded by
 * MoneySerializer.
 */
package com.seldaro.core.feature.referral.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with fields left out; the three statuses
 * start as "PENDING" and both amounts start at Money.ZERO.
 */
@Serializable
data class Referral(
    val businessId: String = "",
    val programId: String = "",
    val referrerUserId: String = "",
    val refereeUserId: String = "",
    val referralCode: String = "",
    val status: String = "PENDING",
    val referrerRewardStatus: String = "PENDING",
    val refereeRewardStatus: String = "PENDING",
    @Serializable(with = MoneySerializer::class)
    val referrerRewardAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val refereeRewardAmount: Money = Money.ZERO,
    val orderId: String = "",
    val completedAt: String = "",
) : BaseDataClass()
