/*
 * Holds one sale line as a flat, serializable record that ties together the user, business, store,
 * customer, product and inventory ids, the quantity and the prices. Each Money amount is encoded
 * through MoneySerializer, while the five tax rates stay plain Doubles next to their matching
 * Money values. All fields have defaults, so a record can be built or decoded with only the fields
 * at hand. invoiceId defaults to the current epoch milliseconds, taken when the instance is
 * created.
 */
package com.seldaro.core.feature.sale.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * When a decoded input lacks a field, that field gets its default, so a missing invoiceId becomes
 * the clock reading at decode time, not at the time of the sale.
 */
@Serializable
data class SaleTransaction(
    val invoiceId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val customerId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val barCode: String = "",
    val isDeleted: Int = 0,
    val customerName: String = "",
    val customerMobile: String = "",
    val vehicleNumber: String = "",
    val productName: String = "",
    val paymentMode: String = "",
    val quantity: Long = 0,
    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val salePrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val discount: Money = Money.ZERO,

    val sgst: Double = 0.0,
    val cgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    val vat: Double = 0.0,

    @Serializable(with = MoneySerializer::class)
    val sgstValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val cgstValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val igstValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val cessValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val vatValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val tax: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val costPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val finalPrice: Money = Money.ZERO,
    val saleDate: String = "",
    val saleTime: Long = 0L,
) : BaseDataClass()
