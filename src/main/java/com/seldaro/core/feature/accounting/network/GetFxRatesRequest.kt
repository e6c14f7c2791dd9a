package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Request parameters for fetching foreign exchange rates (RBI unless another source is given).
 */
@Serializable
data class GetFxRatesRequest(
    val baseCurrency: String = "INR",
    val counterCurrencies: List<String> = emptyList(),
    val date: String = "",
    val source: String = "RBI"
)
