/*
 * Serializable record of one currency conversion: source amount and currency, target currency,
 * converted amount and rate. The Money fields use MoneySerializer, and every field has a default,
 * so an empty instance holds zero Money, empty codes and rate 0.0.
 */
package com.seldaro.core.feature.currency.exchange.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class CurrencyConversion(
    @Serializable(with = MoneySerializer::class)
    val amount: Money = Money.ZERO,
    val fromCurrency: String = "",
    val toCurrency: String = "",
    @Serializable(with = MoneySerializer::class)
    val convertedAmount: Money = Money.ZERO,
    val rateUsed: Double = 0.0,
) : BaseDataClass() {
    companion object {
        /**
         * All five arguments are required here, unlike in the constructor, so no field can
         * silently fall back to its default.
         */
        fun create(
            amount: Money,
            fromCurrency: String,
            toCurrency: String,
            convertedAmount: Money,
            rateUsed: Double
        ): CurrencyConversion {
            return CurrencyConversion(
                amount = amount,
                fromCurrency = fromCurrency,
                toCurrency = toCurrency,
                convertedAmount = convertedAmount,
                rateUsed = rateUsed
            )
        }
    }
}
