/*
 * Checks the address rules in AddressHandler against fixed addresses: which entry of a list is
 * picked as primary, which address counts as valid, and how an address is joined into one line.
 * Each test starts Koin with an AddressRepository single before building the handler and stops
 * Koin afterwards, so no Koin context carries into the next test.
 */
package com.seldaro.commerce.feature.address

import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.core.feature.address.model.Address
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class AddressRulesTest {
    private lateinit var handler: AddressHandler

    @Before
    fun setUp() {
        startKoin { modules(module { single { AddressRepository() } }) }
        handler = AddressHandler()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun primarySelectionValidityAndOneLine() {
        val first = Address(house = "A1", area = "North", city = "Metro", zipCode = 560001L)
        val primary = Address(city = "Town", isPrimary = 1)
        // The entry with isPrimary = 1 is picked even though it comes second; a list without a
        // primary gives its first entry, and an empty list gives null.
        assertEquals(primary, handler.selectPrimaryAddress(listOf(first, primary)))
        assertEquals(first, handler.selectPrimaryAddress(listOf(first)))
        assertNull(handler.selectPrimaryAddress(emptyList()))
        assertTrue(handler.isAddressValid(first))
        // primary has only a city, so it fails validity, while first, with house, area, city and
        // zip code, passes.
        assertFalse(handler.isAddressValid(primary))
        // The one-line form joins house, area and city with single spaces; the zip code is left
        // out.
        assertEquals("A1 North Metro", handler.formatAddressOneLine(first))
    }
}
