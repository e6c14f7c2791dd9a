/*
 * Serializable response holding a status plus an optional message and MultiCurrencyConfig payload;
 * fields absent from the input take their defaults.
 */
package com.seldaro.core.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.model.MultiCurrencyConfig
import kotlinx.serialization.Serializable

@Serializable
data class MultiCurrencyConfigResponse(
    val status: String = "",
    val message: String? = null,
    val payload: MultiCurrencyConfig? = null
)
