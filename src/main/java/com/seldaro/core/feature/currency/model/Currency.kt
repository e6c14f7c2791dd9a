/*
 * Describes a currency's symbol, names, codes and numeric formatting settings as a serializable
 * data class.
 */
package com.seldaro.core.feature.currency.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization treats any missing field as optional when
 * decoding.
 */
@Serializable
data class Currency(
    val currencySymbol: String = "",
    val name: String = "",
    val code: String = "",
    val countryCode: String = "",
    val namePlural: String = "",
    val decimalDigits: Float = 0f,
    val rounding: Float = 0f
) : BaseDataClass()
