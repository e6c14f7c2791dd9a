/*
 * Decodes a delete reply; defaults let missing keys become empty, null or false.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteExchangeRateResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Boolean = false
)
