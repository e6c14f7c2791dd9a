package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Default field values for variants in a bulk variant operation.
 */
@Serializable
data class BulkVariantDefaults(
    @Serializable(with = MoneySerializer::class) val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val compareAtPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val costPrice: Money = Money.ZERO,
    val quantity: Long = 0,
    val weight: Double = 0.0,
    val isActive: Boolean = true,
)
