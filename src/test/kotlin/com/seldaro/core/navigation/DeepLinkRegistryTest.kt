package com.seldaro.core.navigation

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeepLinkRegistryTest {

    @After
    fun reset() = DeepLinkRegistry.reset()

    @Test
    fun parsesAndSerializesRegisteredPattern() {
        DeepLinkRegistry.register(
            DeepLinkPattern.of(
                "/item/{id}",
                parse = { params -> params["id"]?.let { AuthRoute.Details(it) } },
                toParams = { route -> (route as? AuthRoute.Details)?.let { mapOf("id" to it.id) } },
            ),
        )
        assertEquals(AuthRoute.Details("a b"), DeepLinkRegistry.parse("/item/a%20b?ref=x"))
        assertEquals("/item/a%20b", DeepLinkRegistry.serialize(AuthRoute.Details("a b")))
        assertNull(DeepLinkRegistry.parse("/other/1"))
    }
}
