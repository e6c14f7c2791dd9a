/*
 * Tests how SeldaroConfig stores a server address and builds endpoint URLs from it.
 */
package com.seldaro.core.constant

import org.junit.Assert.assertEquals
import org.junit.Test

class SeldaroConfigTest {

    @Test
    fun endpointJoinsSegmentsWithSingleSlashes() {
        val config = SeldaroConfig()
        // The trailing slash given here is dropped from activeServerAddress, and currentDomain
        // keeps only the host and port, without the scheme.
        config.setupFor("http://127.0.0.1:8080/")
        assertEquals("http://127.0.0.1:8080", config.activeServerAddress)
        assertEquals("127.0.0.1:8080", SeldaroConfig.currentDomain)
        assertEquals("http://127.0.0.1:8080/auth/login", config.getRestApiEndPointFor("/auth/", "login"))
        // Blank segments are skipped rather than producing "//".
        assertEquals("http://127.0.0.1:8080/v1/items", joinUrl(config.activeServerAddress + "/", "v1/", "", "/items"))
    }
}
