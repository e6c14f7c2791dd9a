/*
 * Serializable request body; all three string fields are required, having no defaults.
 */
package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchAllCurrencyRequest(
    val businessId: String,
    val userId: String,
    val lastSyncDate: String,
)
