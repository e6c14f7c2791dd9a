/*
 * Tests DialCodeHelper's country search and its built-in country list.
 */
package com.seldaro.core.country

import org.junit.Assert.assertEquals
import org.junit.Test

class DialCodeHelperTest {

    @Test
    fun findsCountriesByNameIgnoringCase() {
        // Substring match: "British Indian Ocean Territory" also contains "india".
        val found = DialCodeHelper().findCountryCode("INDIA")
        // Results are compared as an ordered list, so io must come before in.
        assertEquals(listOf("io" to "+246", "in" to "+91"), found.map { it.countryCode to it.countryPhoneCode })
        // single also requires exactly one United Kingdom entry.
        assertEquals("+44", DialCodeHelper().getListOfCountries().single { it.countryName == "United Kingdom" }.countryPhoneCode)
    }
}
