package com.seldaro.core.feature.variant.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

// ── ProductVariant ────────────────────────────────────────────────────────────

@Serializable
data class ProductVariant(
    val productId: String = "",
    val businessId: String = "",
    val sku: String = "",
    val barcode: String = "",
    val options: List<VariantOption> = emptyList(),
    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val compareAtPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val costPrice: Money = Money.ZERO,
    val quantity: Long = 0,
    val imageUrl: String = "",
    val weight: Double = 0.0,
    val isActive: Boolean = true,
    val position: Int = 0,
) : BaseDataClass()
