/*
 * Describes one sale as plain serializable data: where and by whom it was recorded, the product
 * and customer, quantity, price amounts, each tax rate beside its computed amount, timing, and the
 * payment allocations. Nothing here computes values; rates are Doubles, while every monetary field
 * is Money encoded through MoneySerializer rather than a default serializer.
 */
package com.seldaro.core.feature.sale.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an empty Sale() can be built and kotlinx.serialization fills
 * any field missing from the input with that default; money fields start at Money.ZERO, tax rates
 * at 0.0, taxCalculationType at EXCLUSIVE and payments as an empty list.
 */
@Serializable
data class Sale(
    val appId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val invoiceId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val barCode: String = "",
    val hsn: String = "",
    val isDeleted: Int = 0,
    val customerName: String = "",
    val customerId: String = "",
    val customerMobile: String = "",
    val vehicleNumber: String = "",
    val productName: String = "",
    val paymentMode: String = "",
    val quantity: Int = 0,
    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val salePrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val discount: Money = Money.ZERO,
    //rates
    val sgst: Double = 0.0,
    val cgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    val vat: Double = 0.0,
    //values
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
    val saleTime: Long = 0L,
    val employeeId: String = "",
    val taxCalculationType: String = "EXCLUSIVE",
    val parkStatus: String = "",
    val payments: List<PaymentAllocation> = emptyList()
) : BaseDataClass()
