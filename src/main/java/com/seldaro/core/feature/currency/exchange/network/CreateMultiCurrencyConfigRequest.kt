/*
 * Serializable multi-currency setup payload; its defaults let decoding omit any field, and the
 * update frequency falls back to "daily".
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateMultiCurrencyConfigRequest(
    val businessId: String = "",
    val baseCurrency: String = "",
    val enabledCurrencies: List<String> = emptyList(),
    val autoUpdate: Boolean = false,
    val updateFrequency: String = "daily",
)
