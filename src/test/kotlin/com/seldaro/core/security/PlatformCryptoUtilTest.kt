package com.seldaro.core.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class PlatformCryptoUtilTest {

    private val crypto = PlatformCryptoUtil()

    @Test
    fun aesGcmRoundTripsAndRejectsTampering() {
        val key = crypto.generateKey()
        val blob = crypto.encrypt("GSTIN 29ABCDE1234F1Z5", key)
        assertNotEquals(blob, crypto.encrypt("GSTIN 29ABCDE1234F1Z5", key))
        assertEquals("GSTIN 29ABCDE1234F1Z5", crypto.decrypt(blob, key))

        val tampered = (if (blob.last() == 'A') blob.dropLast(1) + "B" else blob.dropLast(1) + "A")
        try {
            crypto.decrypt(tampered, key)
            throw AssertionError("tampered blob decrypted")
        } catch (_: CryptoAuthenticationException) {
        }
    }
}
