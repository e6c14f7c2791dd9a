/*
 * Serializable request body for creating a product variant; because every property has a default,
 * decoding succeeds even when keys are absent, and the three Money fields are encoded through
 * MoneySerializer.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.variant.model.VariantOption
import kotlinx.serialization.Serializable

/**
 * An omitted price, compareAtPrice or costPrice decodes as Money.ZERO and an omitted quantity as
 * 0, while isActive is the one flag that defaults to true.
 */
@Serializable
data class CreateProductVariantRequest(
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
    val quantity: Long = 0L,
    val imageUrl: String = "",
    val weight: Double = 0.0,
    val isActive: Boolean = true,
    val position: Int = 0
)
