/*
 * Value holding a country's code, dial prefix, name and flag resource.
 */
package com.seldaro.core.country

data class CountryCode(
    val countryCode: String,
    val countryPhoneCode: String = "",
    val countryName: String = "",
    val flagResID: Int = 0,
)
