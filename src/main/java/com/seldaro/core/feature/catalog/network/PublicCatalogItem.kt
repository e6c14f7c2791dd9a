package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Описание товара в публичном каталоге.
 */
@Serializable
data class PublicCatalogItem(
    val productId: String = "",
    val name: String = "",
    val note: String = "",
    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,
    /** Заведена ли цена. */
    val hasPrice: Int = 1,
)
