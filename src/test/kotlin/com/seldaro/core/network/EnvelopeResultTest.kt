package com.seldaro.core.network

import com.seldaro.core.error.ApiError
import org.junit.Assert.assertEquals
import org.junit.Test

class EnvelopeResultTest {

    private data class Envelope(val status: String?, val message: String?, val payload: String?)

    private fun unwrap(envelope: Envelope) = Result.success(envelope)
        .unwrapEnvelope("T", "get", { it.status }, { it.message }) { it.payload }

    @Test
    fun errorStatusAndMissingPayloadFailWithHttp200() {
        assertEquals("p", unwrap(Envelope("SUCCESS", null, "p")).getOrThrow())
        val error = unwrap(Envelope("error", "Denied", "p")).exceptionOrNull() as ApiError.Server
        assertEquals("envelope_error", error.code)
        assertEquals("Denied", error.message)
        assertEquals(200, error.httpCode)
        val missing = unwrap(Envelope("SUCCESS", null, null)).exceptionOrNull() as ApiError.Server
        assertEquals("missing_payload", missing.code)
    }
}
