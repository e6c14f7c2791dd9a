/*
 * Describes a referral program's settings as a kotlinx-serializable data class, with separate
 * reward type and value for the referrer and the referee, plus an order minimum, a per-user
 * referral cap and text dates.
 */
package com.seldaro.core.feature.referral.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any absent field with it; minimumOrderValue
 * needs MoneySerializer because Money has no built-in serializer here.
 */
@Serializable
data class ReferralProgram(
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val referrerRewardType: String = "POINTS",
    val referrerRewardValue: Double = 0.0,
    val refereeRewardType: String = "DISCOUNT",
    val refereeRewardValue: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val minimumOrderValue: Money = Money.ZERO,
    val maxReferralsPerUser: Int = 0,
    val isActive: Boolean = true,
    val startDate: String = "",
    val endDate: String = "",
    val termsAndConditions: String = ""
) : BaseDataClass()
