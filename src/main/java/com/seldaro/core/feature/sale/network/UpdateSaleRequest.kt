/*
 * Carries the fields for updating a sale as a kotlinx.serialization body: identifiers, customer
 * and product details, money amounts, tax rates, tax amounts and payment allocations. Each Money
 * amount is encoded and decoded through MoneySerializer, and every property has a default, so
 * callers can set only the fields they need.
 */
package com.seldaro.core.feature.sale.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.sale.model.PaymentAllocation
import kotlinx.serialization.Serializable

/**
 * Rates such as sgst are nullable Doubles, so an absent rate stays distinct from zero, while the
 * matching Money amounts can't be null and default to Money.ZERO. Under kotlinx Json's default
 * settings, properties still equal to their defaults are omitted from encoded output unless
 * encodeDefaults is enabled; that includes taxCalculationType when it is "EXCLUSIVE".
 */
@Serializable
data class UpdateSaleRequest(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val invoiceId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val barCode: String = "",
    val customerName: String = "",
    val customerId: String = "",
    val customerMobile: String = "",
    val vehicleNumber: String = "",
    val productName: String = "",
    val paymentMode: String = "",
    val quantity: Int? = null,
    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val salePrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val discount: Money = Money.ZERO,
    val sgst: Double? = null,
    val cgst: Double? = null,
    val igst: Double? = null,
    val cess: Double? = null,
    val vat: Double? = null,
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
    val finalPrice: Money = Money.ZERO,
    val saleDate: String = "",
    val saleTime: Long? = null,
    val employeeId: String = "",
    val taxCalculationType: String = "EXCLUSIVE",
    val parkStatus: String = "",
    val payments: List<PaymentAllocation> = emptyList()
)
