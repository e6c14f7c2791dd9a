package com.seldaro.core.feature.pricing.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Per-product price within a price book. `id`, `createdAt`,
 * `updatedAt` and `v` are inherited from [BaseDataClass].
 */
@Serializable
data class PriceRule(
    val priceBookId: String = "",
    val productId: String = "",

    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,

    /** Currency code. */
    val currency: String = "",

    val isActive: Boolean = true,

    /** Soft-delete flag; 0 means not deleted. */
    val isDeleted: Int = 0,
) : BaseDataClass()
