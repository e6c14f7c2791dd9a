/*
 * Holds the request data for scheduling a product price change: the rule, the scheduled and
 * original prices, a discount percent, a start and end time as Long values, a recurrence setting
 * and descriptive text.
 */
package com.seldaro.core.feature.pricing.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves fields out;
 * the two Money fields go through MoneySerializer and default to Money.ZERO.
 */
@Serializable
data class CreatePriceScheduleRequest(
    val productId: String = "",
    val priceRuleId: String = "",
    @Serializable(with = MoneySerializer::class) val scheduledPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val originalPrice: Money = Money.ZERO,
    val discountPercent: Double = 0.0,
    val startDate: Long = 0L,
    val endDate: Long = 0L,
    val scheduleType: String = "FLASH_SALE",
    val isRecurring: Boolean = false,
    val recurrencePattern: String = "",
    val name: String = "",
    val description: String = ""
)
