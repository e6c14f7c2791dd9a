/*
 * Describes the request body that creates a referral program for a business; kotlinx.serialization
 * encodes it, and every field except businessId and name has a default.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.util.currentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * minimumOrderValue is encoded through MoneySerializer. createdAt and updatedAt are read from
 * currentDateTimeInISO when the constructor runs without them.
 */
@Serializable
data class CreateReferralProgramRequest(
    val businessId: String,
    val name: String,
    val description: String = "",
    val referrerRewardType: String = "POINTS",
    val referrerRewardValue: Double = 0.0,
    val refereeRewardType: String = "DISCOUNT",
    val refereeRewardValue: Double = 0.0,
    @Serializable(with = MoneySerializer::class)
    val minimumOrderValue: Money = Money.ZERO,
    val maxReferralsPerUser: Int = 0,
    val startDate: String = "",
    val endDate: String = "",
    val termsAndConditions: String = "",
    val createdAt: String = currentDateTimeInISO,
    val updatedAt: String = currentDateTimeInISO

)
