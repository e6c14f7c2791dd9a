/*
 * Holds one currency pair's conversion rate with provider and timestamp text, serializable, with
 * every field defaulted so it can be built empty.
 */
package com.seldaro.core.feature.currency.exchange.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRate(
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val rate: Double = 0.0,
    val provider: String = "",
    val lastUpdated: String = ""
) : BaseDataClass() {
    
    companion object {
        /**
         * Forwards its arguments unchanged to the constructor, but requires both currencies and
         * the rate, leaving only provider and lastUpdated empty by default.
         */
        fun create(
            fromCurrency: String,
            toCurrency: String,
            rate: Double,
            provider: String = "",
            lastUpdated: String = ""
        ): ExchangeRate = ExchangeRate(
            fromCurrency = fromCurrency,
            toCurrency = toCurrency,
            rate = rate,
            provider = provider,
            lastUpdated = lastUpdated
        )
    }
}
