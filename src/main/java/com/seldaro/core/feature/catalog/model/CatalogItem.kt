package com.seldaro.core.feature.catalog.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A product line inside a catalog. [quotedPrice] defaults to [Money.ZERO] when no price is set.
 */
@Serializable
data class CatalogItem(
    val productId: String = "",
    val productName: String = "",
    val note: String = "",
    val hsn: String = "",
    val sortOrder: Int = 0,
    @Serializable(with = MoneySerializer::class)
    val quotedPrice: Money = Money.ZERO,
)
