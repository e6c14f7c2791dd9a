/*
 * Defines the serializable request for updating a referral program; only id and businessId are
 * required, and every other field has a default, with empty strings, null or zero money.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * updatedAt takes the current ISO date-time each time an instance is built or decoded without it,
 * and minimumOrderValue is encoded through MoneySerializer.
 */
@Serializable
data class UpdateReferralProgramRequest(
    val id: String,
    val businessId: String,
    val name: String = "",
    val description: String = "",
    val referrerRewardType: String = "",
    val referrerRewardValue: Double? = null,
    val refereeRewardType: String = "",
    val refereeRewardValue: Double? = null,
    @Serializable(with = MoneySerializer::class)
    val minimumOrderValue: Money = Money.ZERO,
    val maxReferralsPerUser: Int? = null,
    val isActive: Boolean? = null,
    val startDate: String = "",
    val endDate: String = "",
    val termsAndConditions: String = "",
    val updatedAt: String = getCurrentDateTimeInISO()
)
