/*
 * Serializable data holder for a currency pair, its rate and provider.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding succeed when keys are missing.
 */
@Serializable
data class CreateExchangeRateRequest(
    val fromCurrency: String = "",
    val toCurrency: String = "",
    val rate: Double = 0.0,
    val provider: String = ""
)
