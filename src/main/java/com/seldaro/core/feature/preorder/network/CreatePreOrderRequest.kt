/*
 * Describes the body of a request that creates a pre-order, serializable with
 * kotlinx.serialization; every field has a default, so decoding tolerates missing keys.
 */
package com.seldaro.core.feature.preorder.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Quantity defaults to one and the deposit to Money.ZERO, unpaid; depositAmount is converted
 * through MoneySerializer.
 */
@Serializable
data class CreatePreOrderRequest(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val customerId: String = "",
    val quantity: Int = 1,
    val expectedDate: String = "",
    @Serializable(with = MoneySerializer::class)
    val depositAmount: Money = Money.ZERO,
    val depositPaid: Boolean = false,
    val productName: String = "",
    val customerName: String = "",
    val customerEmail: String = "",
    val notes: String = "",
)
