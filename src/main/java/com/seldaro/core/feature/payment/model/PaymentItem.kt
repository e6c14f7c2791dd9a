/*
 * Holds one sold product line of a payment as a serializable record: store, product and customer
 * identifiers, payment mode, quantity, price, discount, tax and final amounts, and the sale date
 * and time.
 */
package com.seldaro.core.feature.payment.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that lacks a key gives an empty string, 0, 0L or
 * Money.ZERO rather than failing. Each Money amount is written and read through MoneySerializer.
 * No amount is computed here: tax and finalPrice are stored as supplied, not derived from price,
 * discount or the separate tax parts.
 */
@Serializable
data class PaymentItem(
    val userId: String = "",
    val businessId : String = "",
    val storeId: String = "",
    val productId: String = "",// Unique Id Of the Product
    val barCode: String = "",
    val isDeleted: Int = 0, // 0- Not Deleted, 1 - Deleted

    val customerName: String = "",
    val customerMobile: String = "",
    val vehicleNumber: String = "",

    val productName: String = "",
    val paymentMode: String = "",

    val quantity: Int = 0,// Number of total product sold
    @Serializable(with = MoneySerializer::class)
    val price: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val discount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val sgst: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val cgst: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val igst: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val cess: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val vat: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val tax: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val finalPrice: Money = Money.ZERO,
    val saleDate: String = "",
    val saleTime: Long = 0L

) : BaseDataClass()
