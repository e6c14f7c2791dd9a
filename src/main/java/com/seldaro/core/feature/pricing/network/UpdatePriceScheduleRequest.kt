/*
 * Describes a price-schedule update as a kotlinx.serialization body; id defaults to an empty
 * string and every other field is nullable, defaulting to null, so a caller sets only the values
 * it supplies.
 */
package com.seldaro.core.feature.pricing.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Both Money fields are encoded and decoded through MoneySerializer.
 */
@Serializable
data class UpdatePriceScheduleRequest(
    val id: String = "",
    @Serializable(with = MoneySerializer::class)
    val scheduledPrice: Money? = null,
    @Serializable(with = MoneySerializer::class)
    val originalPrice: Money? = null,
    val discountPercent: Double? = null,
    val startDate: Long? = null,
    val endDate: Long? = null,
    val scheduleType: String? = null,
    val isActive: Boolean? = null,
    val isRecurring: Boolean? = null,
    val recurrencePattern: String? = null,
    val name: String? = null,
    val description: String? = null
)
