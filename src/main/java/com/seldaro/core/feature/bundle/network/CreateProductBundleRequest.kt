/*
 * Carries the fields sent to create a product bundle, as a kotlinx.serialization model whose three
 * Money amounts are encoded through MoneySerializer.
 */
package com.seldaro.core.feature.bundle.network

import com.seldaro.core.feature.bundle.model.BundleItem
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so the class can be built with no arguments and decoding fills any
 * key missing from the input; isActive starts true and the Money amounts start at Money.ZERO.
 */
@Serializable
data class CreateProductBundleRequest(
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val name: String = "",
    val description: String = "",
    val fileUrl: String = "",
    val items: List<BundleItem> = emptyList(),
    @Serializable(with = MoneySerializer::class) val totalMrp: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val bundlePrice: Money = Money.ZERO,
    val discountPercent: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val discountAmount: Money = Money.ZERO,
    val currencyCode: String = "",
    val currencySymbol: String = "",
    val isActive: Boolean = true,
    val startDate: String = "",
    val endDate: String = ""
)
