/*
 * Holds one sold line of an order as a serializable record: identifiers, customer and product
 * details, quantity, money amounts, tax rates, and the sale date and time.
 */
package com.seldaro.core.feature.order.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input that leaves out any field,
 * and OrderItem() gives empty strings, zeros and Money.ZERO. The four Money fields are encoded
 * with MoneySerializer.
 */
@Serializable
data class OrderItem(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val barCode: String = "",
    val isDeleted: Int = 0,
    val customerName: String = "",
    val customerMobile: String = "",
    val vehicleNumber: String = "",
    val productName: String = "",
    val paymentMode: String = "",
    val quantity: Int = 0,
    @Serializable(MoneySerializer::class)
    val price: Money = Money.ZERO,
    @Serializable(MoneySerializer::class)
    val discount: Money = Money.ZERO,
    val sgst: Float = 0.0f,
    val cgst: Float = 0.0f,
    val igst: Float = 0.0f,
    val cess: Float = 0.0f,
    val vat: Float = 0.0f,
    @Serializable(MoneySerializer::class)
    val tax: Money = Money.ZERO,
    @Serializable(MoneySerializer::class)
    val finalPrice: Money = Money.ZERO,
    val saleDate: String = "",
    val saleTime: Long = 0L,


    ) : BaseDataClass()
