package com.seldaro.core.feature.pricing.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Price Schedule Model
 * Stores scheduled price changes
 */
@Serializable
data class PriceSchedule(
    val productId: String = "",
    val priceRuleId: String = "",
    
    @Serializable(with = MoneySerializer::class)
    val scheduledPrice: Money = Money.ZERO,
    
    @Serializable(with = MoneySerializer::class)
    val originalPrice: Money = Money.ZERO,
    
    val discountPercent: Double = 0.0,
    
    val startDate: Long = 0L,
    val endDate: Long = 0L,
    
    // Schedule configuration
    val scheduleType: String = "FLASH_SALE",
    val isActive: Boolean = false,
    
    // Recurrence (for regular schedules)
    val isRecurring: Boolean = false,
    val recurrencePattern: String = "",
    
    // Metadata
    val name: String = "",
    val description: String = ""
) : BaseDataClass()
