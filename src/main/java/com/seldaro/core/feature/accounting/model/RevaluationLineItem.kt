/*
 * Holds the result of revaluing one account's foreign-currency balance: its original and revalued
 * Money amounts, the unrealized gain or loss, and the FX rate used.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * The three Money fields are encoded through MoneySerializer, and since every field has a default,
 * decoding succeeds when keys are missing.
 */
@Serializable
data class RevaluationLineItem(
    val accountId: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    val currency: String = "",
    @Serializable(with = MoneySerializer::class) val originalAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val revaluedAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val unrealizedGainLoss: Money = Money.ZERO,
    val fxRate: Double = 0.0,
    val isMonetary: Boolean = true
) : BaseDataClass()
