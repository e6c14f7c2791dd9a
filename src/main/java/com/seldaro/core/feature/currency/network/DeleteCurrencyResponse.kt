/*
 * Response shape whose defaults let JSON lacking any field still decode.
 */
package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCurrencyResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Boolean = false,
)
