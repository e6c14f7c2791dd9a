/*
 * Serializable request that carries only the id of the currency to delete.
 */
package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCurrencyRequest(
    val id: String = "",
)
