/*
 * Serializable request carrying a business's multi-currency settings: base currency, enabled
 * currencies and optional automatic rate updates.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any field is missing, and autoUpdate stays
 * null rather than false.
 */
@Serializable
data class UpdateMultiCurrencyConfigRequest(
    val id: String = "",
    val businessId: String = "",
    val baseCurrency: String = "",
    val enabledCurrencies: List<String> = emptyList(),
    val autoUpdate: Boolean? = null,
    val updateFrequency: String = "daily",
)
