/*
 * Serializable request naming, by id, the exchange rate to delete.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteExchangeRateRequest(
    val id: String = "",
)
