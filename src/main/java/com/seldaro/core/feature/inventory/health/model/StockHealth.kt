package com.seldaro.core.feature.inventory.health.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/** Per-product inventory health snapshot. */
@Serializable
data class StockHealth(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val productName: String = "",
    val quantity: Long = 0L,
    @Serializable(with = MoneySerializer::class) val salePrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val costPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val stockValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val costValue: Money = Money.ZERO,
    val lastSaleDate: String? = null,
    val daysSinceLastSale: Long = 0L,
    val movementClass: String = "DEAD_STOCK",
    val revenueContributionPercent: Double = 0.0,
    val recommendedAction: String = "",
    val currentStock: Long = 0L,
    val lastSoldAt: Long = 0L,
    val healthCategory: String = "NORMAL",
    val abcCategory: String = "C"
) : BaseDataClass()
