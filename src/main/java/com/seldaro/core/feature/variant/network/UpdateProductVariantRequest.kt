/*
 * Holds the serializable payload for updating a product variant; every field has a default, so
 * missing properties still decode.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.variant.model.VariantOption
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, which keeps an absent value apart from zero or false; the
 * string and Money fields default to empty or Money.ZERO instead.
 */
@Serializable
data class UpdateProductVariantRequest(
    val id: String = "",
    val productId: String = "",
    val businessId: String = "",
    val sku: String = "",
    val barcode: String = "",
    val options: List<VariantOption> = emptyList(),
    @Serializable(with = MoneySerializer::class) val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val compareAtPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val costPrice: Money = Money.ZERO,
    val quantity: Long? = null,
    val imageUrl: String = "",
    val weight: Double? = null,
    val isActive: Boolean? = null,
    val position: Int? = null,
)
