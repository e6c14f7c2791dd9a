/*
 * Serializable request body for creating a currency, where every field has a default of empty text
 * or zero.
 */
package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateCurrencyRequest(
    val currencySymbol: String = "",
    val name: String = "",
    val code: String = "",
    val countryCode: String = "",
    val namePlural: String = "",
    val decimalDigits: Float = 0.0f,
    val rounding: Float = 0.0f
)
