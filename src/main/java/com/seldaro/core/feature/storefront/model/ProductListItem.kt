package com.seldaro.core.feature.storefront.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/** Lightweight product item for list projections. */
@Serializable
data class ProductListItem(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val imageUrl: String = "",
    @Serializable(with = MoneySerializer::class) val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val salePrice: Money = Money.ZERO,
    val currencySymbol: String = "",
    val storeId: String = "",
    val storeName: String = "",
    val category: String = "",
    val inStock: Boolean = true,
    val rating: Double = 0.0
)
