package com.seldaro.core.feature.returns.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.returns.model.ReturnItem
import kotlinx.serialization.Serializable

/** Request body for creating a return */
@Serializable
public data class CreateReturnRequestBody(
    val orderId         : String          = "",
    val userId          : String          = "",
    val businessId      : String          = "",
    val storeId         : String          = "",
    val items           : List<ReturnItem> = emptyList(),
    val reason          : String          = "",
    val reasonDescription: String         = "",
    @Serializable(with = MoneySerializer::class) val refundAmount: Money = Money.ZERO,
)
