/*
 * Carries a decoded currency-update reply: a status, an optional message and the updated currency,
 * if any.
 */
package com.seldaro.core.feature.currency.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode replies that omit any of these fields.
 */
@Serializable
data class UpdateCurrencyResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Currency? = null
)
