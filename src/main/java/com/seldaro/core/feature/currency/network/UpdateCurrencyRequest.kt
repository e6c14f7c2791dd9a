/*
 * Serializable update payload holding a currency's id, symbol, names and codes, plus optional
 * decimal-digit and rounding settings.
 */
package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields absent from the input decode to empty strings or null.
 */
@Serializable
data class UpdateCurrencyRequest(
    val id: String = "",
    val currencySymbol: String = "",

    val name : String = "",
    val code : String = "",
    val countryCode : String = "",
    val namePlural : String = "",

    val decimalDigits : Float? = null,
    val rounding : Float? = null,

)
