/*
 * Describes one sale line as a kotlinx.serialization payload: identifiers for the user, business,
 * store, invoice, product and customer, the quantity and prices, tax rates and amounts, and the
 * payment allocations. Every field has a default, so a decoded payload that leaves out a field
 * gets an empty string, zero or an empty list instead of failing.
 */
package com.seldaro.core.feature.sale.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.sale.model.PaymentAllocation
import kotlinx.serialization.Serializable

/**
 * Each Money field goes through MoneySerializer, while tax rates stay plain Double values beside
 * their Money amounts. taxCalculationType is the only string with a non-empty default, EXCLUSIVE.
 * saleTime is a Long and saleDate a separate String, and nothing here checks that they agree.
 */
@Serializable
data class CreateSaleRequest(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val invoiceId: String = "",

    val productId: String = "",
    val inventoryId: String = "",
    val hsn: String = "",
    val barCode: String = "",

    val customerName: String = "",
    val customerId: String = "",
    val customerMobile: String = "",
    val vehicleNumber: String = "",

    val productName: String = "",
    val paymentMode: String = "",

    val quantity: Int = 0,
    @Serializable(with = MoneySerializer::class) val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val salePrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val discount: Money = Money.ZERO,

    // Tax rates
    val sgst: Double = 0.0,
    val cgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    val vat: Double = 0.0,

    // Tax amounts
    @Serializable(with = MoneySerializer::class) val sgstValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val cgstValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val igstValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val cessValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val vatValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val tax: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class) val finalPrice: Money = Money.ZERO,

    val saleDate: String = "",
    val saleTime: Long = 0L,
    val employeeId: String = "",
    val taxCalculationType: String = "EXCLUSIVE",
    val parkStatus: String = "",
    val payments: List<PaymentAllocation> = emptyList()
)
