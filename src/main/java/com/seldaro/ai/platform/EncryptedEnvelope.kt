package com.seldaro.ai.platform

/**
 * Heuristic recogniser for an `iv:ciphertext` envelope: exactly one `:` separating a Base64 IV
 * (12–32 chars) from a Base64 ciphertext (at least 12 chars), both using only Base64 /
 * Base64-URL characters.
 */
object EncryptedEnvelope {
    private val BASE64_BODY = Regex("^[A-Za-z0-9+/=_-]+$")
    private const val MIN_IV_B64_LEN = 12
    private const val MAX_IV_B64_LEN = 32
    private const val MIN_CT_B64_LEN = 12

    fun looksLikeEnvelope(value: String): Boolean {
        val parts = value.split(":")
        // Any extra colon yields three or more parts, so a value must contain exactly one.
        if (parts.size != 2) return false
        val (ivB64, ctB64) = parts
        // A 12-byte IV encodes to 16 Base64 chars, and a 16-byte IV to 24.
        if (ivB64.length !in MIN_IV_B64_LEN..MAX_IV_B64_LEN) return false
        if (ctB64.length < MIN_CT_B64_LEN) return false
        return BASE64_BODY.matches(ivB64) && BASE64_BODY.matches(ctB64)
    }
}
