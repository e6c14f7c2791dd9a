/*
 * Serializable request holding a single businessId string, which is empty by default.
 */
package com.seldaro.core.feature.currency.exchange.network

import kotlinx.serialization.Serializable

@Serializable
data class GetMultiCurrencyConfigRequest(
    val businessId: String = ""
)
