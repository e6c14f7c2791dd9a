/*
 * Serializable request body for a pre-order update: an id plus optional quantity, date, deposit
 * and notes fields, each defaulting to null, with depositAmount encoded through MoneySerializer.
 */
package com.seldaro.core.feature.preorder.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePreOrderRequest(
    val preOrderId: String = "",
    val quantity: Int? = null,
    val expectedDate: String? = null,
    @Serializable(with = MoneySerializer::class)
    val depositAmount: Money? = null,
    val depositPaid: Boolean? = null,
    val notes: String? = null,
)
