/*
 * Checks SupportHandler's ticket status rules and the mapping from the SDK's ticket request to the
 * wire format. Koin is started with a SupportRepository binding before each test and stopped after
 * it, so every test gets a fresh container.
 */
package com.seldaro.commerce.feature.support

import com.seldaro.commerce.feature.support.handler.SupportHandler
import com.seldaro.commerce.feature.support.network.SupportWire
import com.seldaro.commerce.feature.support.network.toWire
import com.seldaro.commerce.feature.support.repository.ISupportRepository
import com.seldaro.commerce.feature.support.repository.SupportRepository
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class SupportTicketRulesTest {
    private lateinit var handler: SupportHandler

    @Before
    fun setUp() {
        // The repository binding is registered before the handler is built. stopKoin in tearDown
        // lets the next test call startKoin again, which Koin refuses while a container is
        // running.
        startKoin { modules(module { single<ISupportRepository> { SupportRepository() } }) }
        handler = SupportHandler()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun statusTransitions() {
        // These cases show that a ticket can move from IN_PROGRESS to RESOLVED but not straight
        // from OPEN. A CLOSED ticket cannot go back to OPEN by a transition, but it can be
        // reopened, while a RESOLVED one cannot.
        assertTrue(handler.isValidTransition("IN_PROGRESS", "RESOLVED"))
        assertFalse(handler.isValidTransition("OPEN", "RESOLVED"))
        assertFalse(handler.isValidTransition("CLOSED", "OPEN"))
        assertTrue(handler.canReopen("CLOSED"))
        assertFalse(handler.canReopen("RESOLVED"))
    }

    @Test
    fun wireMapsStatusAndPaging() {
        // The SDK's WAITING_ON_CUSTOMER is sent as AWAITING_CUSTOMER, and page 0 becomes page 1 on
        // the wire.
        val wire = RetrieveSupportTicketsRequest(businessId = "b1", status = "WAITING_ON_CUSTOMER", page = 0).toWire()
        assertEquals("AWAITING_CUSTOMER", wire.status)
        assertEquals(1, wire.page)
        // In the other direction, the wire's REOPENED status reads as OPEN in the SDK.
        assertEquals("OPEN", SupportWire.statusToSdk("REOPENED"))
    }
}
