package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

// ── FX Revaluation ────────────────────────────────────────────────────────────

@Serializable
data class RevaluationResult(
    val businessId:           String = "",
    val fiscalPeriodId:       String = "",
    val revaluationDate:      String = "",
    val baseCurrency:         String = "INR",
    @Serializable(with = MoneySerializer::class)
    val totalUnrealizedGain:  Money  = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalUnrealizedLoss:  Money  = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val netUnrealizedGainLoss: Money = Money.ZERO,
    val lineItems:            List<RevaluationLineItem> = emptyList(),
    val status:               String = "DRAFT",
    val postedVoucherId:      String? = null,
    val reversedAt:           String? = null,
) : BaseDataClass()
