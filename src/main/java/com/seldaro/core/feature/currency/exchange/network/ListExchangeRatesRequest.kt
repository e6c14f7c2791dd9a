/*
 * Serializable request carrying a business id and base currency; both default to empty strings.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

@Serializable
data class ListExchangeRatesRequest(
    val businessId: String = "",
    val baseCurrency: String = ""
)
