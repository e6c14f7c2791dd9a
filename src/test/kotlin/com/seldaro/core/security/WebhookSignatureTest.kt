package com.seldaro.core.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebhookSignatureTest {

    @Test
    fun signsWithHmacSha256AndVerifies() {
        // RFC 4231 test case 2.
        val signature = WebhookSignature.sign("what do ya want for nothing?", "Jefe")
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", signature)
        assertTrue(WebhookSignature.verify("what do ya want for nothing?", "Jefe", signature))
        assertFalse(WebhookSignature.verify("what do ya want for nothing!", "Jefe", signature))
        assertFalse(WebhookSignature.verify("what do ya want for nothing?", "Jefe", signature.uppercase()))
    }

    @Test
    fun keyScopeComesFromPrefix() {
        assertEquals(ApiKeyScope.PUBLISHABLE, WebhookSignature.detectKeyScope(TokenPrefix.PK_LIVE.value + "x"))
        assertEquals(ApiKeyScope.SECRET, WebhookSignature.detectKeyScope(TokenPrefix.SK_TEST.value + "x"))
        assertNull(WebhookSignature.detectKeyScope(TokenPrefix.AI.value + "x"))
    }
}
