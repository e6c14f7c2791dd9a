/*
 * Checks FulfillmentHandler's status chain and its picking rule, with Koin holding an
 * IFulfillmentRepository single around each test and the handler built after it. Transitions move
 * one step along the chain, such as PICKED to PACKING but not straight to SHIPPED. FAILED can be
 * reached from SHIPPED but not from DELIVERED, and it has no next status. For picking, a single
 * item short of its quantity is enough to fail the check.
 */
package com.seldaro.commerce.feature.fulfillment

import com.seldaro.commerce.feature.fulfillment.handler.FulfillmentHandler
import com.seldaro.commerce.feature.fulfillment.repository.FulfillmentRepository
import com.seldaro.commerce.feature.fulfillment.repository.IFulfillmentRepository
import com.seldaro.core.feature.fulfillment.model.Fulfillment
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class FulfillmentTransitionTest {
    private lateinit var handler: FulfillmentHandler

    @Before
    fun setUp() {
        startKoin { modules(module { single<IFulfillmentRepository> { FulfillmentRepository() } }) }
        handler = FulfillmentHandler()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun statusChainAndFailure() {
        assertTrue(handler.isValidTransition("PICKED", "PACKING"))
        assertFalse(handler.isValidTransition("PICKED", "SHIPPED"))
        assertTrue(handler.isValidTransition("SHIPPED", "FAILED"))
        assertFalse(handler.isValidTransition("DELIVERED", "FAILED"))
        assertEquals(emptySet<String>(), handler.nextStatuses("FAILED"))
    }

    @Test
    fun fullyPickedNeedsEveryQuantity() {
        val items = listOf(FulfillmentItem(quantity = 2, pickedQuantity = 2), FulfillmentItem(quantity = 3, pickedQuantity = 1))
        // The second item has 1 of 3 picked, so the pair fails; the first item alone, with 2 of 2
        // picked, passes with the same empty Fulfillment.
        assertFalse(handler.isFullyPicked(Fulfillment(), items))
        assertTrue(handler.isFullyPicked(Fulfillment(), items.take(1)))
    }
}
