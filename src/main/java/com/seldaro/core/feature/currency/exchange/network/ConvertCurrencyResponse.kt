/*
 * Response for a currency conversion call, holding a status, optional message and the conversion
 * result.
 */
package com.seldaro.core.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.model.CurrencyConversion
import kotlinx.serialization.Serializable

/**
 * Null defaults let a response without a payload still decode.
 */
@Serializable
data class ConvertCurrencyResponse(
    val status: String = "",
    val message: String? = null,
    val payload: CurrencyConversion? = null,
)
