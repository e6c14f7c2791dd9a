/*
 * Serializable request pairing a from and a to currency, both empty strings by default.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

@Serializable
data class GetExchangeRateRequest(
    val fromCurrency: String = "",
    val toCurrency: String = ""
)
