package com.seldaro.core.feature.bundle.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A combo offer that bundles multiple products/variants for a set price.
 */
@Serializable
data class ProductBundle(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val description: String = "",
    val fileUrl: String = "",
    /** Products included in this bundle */
    val items: List<BundleItem> = emptyList(),
    /** Total MRP of the bundle */
    @Serializable(with = MoneySerializer::class) val totalMrp: Money = Money.ZERO,
    /** Special bundle price */
    @Serializable(with = MoneySerializer::class) val bundlePrice: Money = Money.ZERO,
    /** Percentage discount */
    val discountPercent: Double = 0.0,
    /** Absolute discount amount */
    @Serializable(with = MoneySerializer::class) val discountAmount: Money = Money.ZERO,
    val currencyCode: String = "",
    val currencySymbol: String = "",
    val isActive: Boolean = true,
    val startDate: String = "",
    val endDate: String = "",
) : BaseDataClass()
