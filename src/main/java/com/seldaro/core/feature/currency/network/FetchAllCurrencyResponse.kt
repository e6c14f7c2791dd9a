/*
 * Models a decoded currency-list response; every field has a default, so omitted JSON keys still
 * decode.
 */
package com.seldaro.core.feature.currency.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

/**
 * A response without a payload key yields an empty currency list.
 */
@Serializable
data class FetchAllCurrencyResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Currency> = emptyList(),
)
