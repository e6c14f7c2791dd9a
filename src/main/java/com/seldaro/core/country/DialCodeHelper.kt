/*
 * Searches and lists ALL_COUNTRIES, and returns a fixed India (+91) entry as the selected country.
 */
package com.seldaro.core.country

import java.util.Locale

class DialCodeHelper {

    fun getSelectedCountryCode(): CountryCode = getPreferredCountryCode()

    /**
     * Case-insensitive substring match on country name only; an empty query matches every entry.
     */
    fun findCountryCode(query: String): List<CountryCode> =
        ALL_COUNTRIES.filter { mCountryCode ->
            mCountryCode.countryName.lowercase(Locale.ROOT)
                .contains(query.lowercase(Locale.ROOT))
        }

    fun getPreferredCountryCode() = CountryCode("in", "+91", "India")

    fun getListOfCountries(): List<CountryCode> = ALL_COUNTRIES
}
