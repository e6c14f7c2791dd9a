/*
 * Defines a serializable payload that carries one product's identifiers, tax rates and price
 * amounts, with each amount encoded through MoneySerializer.
 */
package com.seldaro.core.feature.product.network

import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are absent. The six Money amounts
 * default to Money.ZERO, while the tax fields, taxIncluded and currency default to null, so an
 * unset amount reads as zero rather than absent.
 */
@Serializable
data class UpdateProductPriceRequest(
    val id: String = "",
    val businessId: String = "",
    val hsn: String = "",
    val taxIncluded: Int? = null,
    val sgst: Double? = null,
    val cgst: Double? = null,
    val igst: Double? = null,
    val cess: Double? = null,
    val vat: Double? = null,
    val otherTax: Double? = null,

    @Serializable(with = MoneySerializer::class)
    val discount: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val mrp: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val salePrice: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val costPrice: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val finalPrice: Money = Money.ZERO,

    val tax: Double? = null,
    val currency: Currency? = null,
)
