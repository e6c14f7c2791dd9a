/*
 * Serializable holder for one currency-pair rate value plus id and provider strings.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding.
 */
@Serializable
internal data class UpdateExchangeRateRequest(
    val id: String = "",
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val rate: Double? = null,
    val provider: String = "",
)
