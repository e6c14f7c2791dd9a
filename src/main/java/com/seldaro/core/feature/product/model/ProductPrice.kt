/*
 * Holds one product's pricing as an immutable serializable value: tax rates as doubles, money
 * amounts as Money encoded through MoneySerializer, and currency, business and user identifiers as
 * strings.
 */
package com.seldaro.core.feature.product.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every constructor field has a default of zero, Money.ZERO or an empty string, so
 * kotlinx.serialization treats each one as optional when decoding.
 */
@Serializable
data class ProductPrice(
    val hsn: String = "",
    val taxIncluded: Int = 0,
    val sgst: Double = 0.0,
    val cgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    val vat: Double = 0.0,
    val otherTax: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val discount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val mrp: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val salePrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val costPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val finalPrice: Money = Money.ZERO,
    val tax: Double = 0.0,
    val currencyId: String = "",
    val currencySymbol: String = "",
    val currencyCode: String = "",
    val businessId: String = "",
    val userId: String = ""
) : BaseDataClass() {
    /**
     * This getter has no backing field, so it is not serialized and always returns the current tax
     * value.
     */
    val taxRatePercent: Double get() = tax
}
