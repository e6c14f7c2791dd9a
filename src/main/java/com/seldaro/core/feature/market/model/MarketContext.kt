package com.seldaro.core.feature.market.model

import kotlinx.serialization.Serializable

/**
 * Market context: app, country, language, currency, tax regime and text direction.
 */
@Serializable
data class MarketContext(
    val appId: String = "",
    val country: String = "",
    val language: String = "en",
    val currencyCode: String = "USD",
    val taxRegimeCode: String = "",
    val isRtl: Boolean = false,
)
