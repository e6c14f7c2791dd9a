/*
 * Checks that DialCodeHelper.findCountryCode matches the capitalised query India and yields
 * country codes io then in.
 */
package com.seldaro.ui.component.country

import org.junit.Assert.assertEquals
import org.junit.Test

class DialCodeHelperTest {

    @Test
    fun findsCountriesForACapitalisedQuery() {
        val found = DialCodeHelper().findCountryCode("India")
        assertEquals(listOf("io", "in"), found.map { it.countryCode })
    }
}
