/*
 * Holds a product bundle's editable fields as a kotlinx-serialization request body, with its three
 * Money fields encoded through MoneySerializer and every field defaulted, so a partial payload
 * still decodes.
 */
package com.seldaro.core.feature.bundle.network

import com.seldaro.core.feature.bundle.model.BundleItem
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Only discountPercent and isActive are nullable, defaulting to null instead of zero or false;
 * other fields default to empty strings, an empty list or Money.ZERO.
 */
@Serializable
data class UpdateProductBundleRequest(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val name: String = "",
    val description: String = "",
    val fileUrl: String = "",
    val items: List<BundleItem> = emptyList(),
    @Serializable(with = MoneySerializer::class)
    val totalMrp: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val bundlePrice: Money = Money.ZERO,
    val discountPercent: Double? = null,
    @Serializable(with = MoneySerializer::class)
    val discountAmount: Money = Money.ZERO,
    val currencyCode: String = "",
    val currencySymbol: String = "",
    val isActive: Boolean? = null,
    val startDate: String = "",
    val endDate: String = "",
)
