/*
 * Request body asking to convert an amount from one currency to another for a business.
 */
package com.seldaro.core.feature.currency.exchange.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys; amount is encoded through
 * MoneySerializer.
 */
@Serializable
data class ConvertCurrencyRequest(
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.ZERO,
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val businessId: String = "",
)
