package com.seldaro.core.feature.commission.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Records a payment to an affiliate.
 */
@Serializable
data class Payout(
    val businessId: String = "",
    val affiliateId: String = "",
    @Serializable(with = MoneySerializer::class)
    val amount: Money = Money.ZERO,
    val method: String = "",
    val status: String = "PENDING",
    val transactionRef: String = "",
    val earningIds: List<String> = emptyList(),
    val note: String = ""
) : BaseDataClass()
