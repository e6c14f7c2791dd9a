/*
 * Serializable envelope holding status, event, an optional message and an optional Currency
 * payload; every field has a default, so decoding accepts omitted keys.
 */
package com.seldaro.core.feature.currency.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

@Serializable
data class FindCurrencyResponse(
    val status: String = "",
    val message: String? = null,
    val event: String = "",
    val payload: Currency? = null
)
