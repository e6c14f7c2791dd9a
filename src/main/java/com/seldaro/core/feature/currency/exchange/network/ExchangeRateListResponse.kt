/*
 * Decodes a reply holding ExchangeRate items; absent keys become an empty string, null or an empty
 * list.
 */
package com.seldaro.core.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.model.ExchangeRate
import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRateListResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<ExchangeRate> = emptyList()
)
