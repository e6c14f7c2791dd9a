/*
 * Serializable reply with a status, an optional message and an optional ExchangeRate payload;
 * fields missing from the input decode as an empty status or null.
 */
package com.seldaro.core.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.model.ExchangeRate
import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRateResponse(
    val status: String = "",
    val message: String? = null,
    val payload: ExchangeRate? = null
)
