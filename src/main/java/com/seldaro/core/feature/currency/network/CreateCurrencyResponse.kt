/*
 * Reply to a currency create: status text, an optional message and an optional created Currency
 * payload.
 */
package com.seldaro.core.feature.currency.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

@Serializable
data class CreateCurrencyResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Currency? = null
)
