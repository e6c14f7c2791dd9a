package com.seldaro.core.security

/**
 * Webhook payload signing and verification with HMAC-SHA256, plus API key scope detection.
 */
object WebhookSignature {

    /**
     * SHA-256 input block size in bytes, the B of RFC 2104.
     */
    private const val BLOCK_SIZE = 64

    /**
     * Compute HMAC-SHA256 of [message] using [secret] as the key.
     *
     * Returns the digest as a lowercase hex string (64 characters).
     */
    fun sign(message: String, secret: String): String {
        // Key and message are UTF-8 encoded, so the same text always yields the same signature.
        val keyBytes = secret.encodeToByteArray()
        val msgBytes = message.encodeToByteArray()
        val sig = hmacSha256(keyBytes, msgBytes)
        return sig.toHexString()
    }

    /**
     * Verify a webhook payload signature using constant-time comparison.
     *
     * Prevents timing attacks where an attacker measures response-time differences
     * to brute-force the signature byte by byte.
     *
     * @param message    The webhook body (raw bytes decoded as UTF-8).
     * @param secret     The shared webhook secret.
     * @param signature  The hex signature to check.
     * @return `true` if the signature is valid.
     */
    fun verify(message: String, secret: String, signature: String): Boolean {
        val computed = sign(message, secret)
        // Compares hex text, so an uppercase signature never matches the lowercase output of sign.
        return Hashing.constantTimeEquals(computed, signature)
    }

    /**
     * Derive an [ApiKeyScope] from a key string by inspecting its prefix.
     *
     * - `pk_…` → [ApiKeyScope.PUBLISHABLE]
     * - `sk_…` → [ApiKeyScope.SECRET]
     * - anything else → `null`.
     */
    fun detectKeyScope(apiKey: String): ApiKeyScope? = when {
        apiKey.startsWith("pk_") -> ApiKeyScope.PUBLISHABLE
        apiKey.startsWith("sk_") -> ApiKeyScope.SECRET
        else -> null
    }

    // ── Internal HMAC-SHA256 ──────────────────────────────────────────────────

    /**
     * HMAC per RFC 2104 using [Hashing.sha256].
     *
     * Steps:
     * 1. If key > block size → hash it.
     * 2. Pad key to block size with 0x00.
     * 3. i_key  = key XOR 0x36
     * 4. o_key  = key XOR 0x5C
     * 5. H      = SHA₂₅₆( o_key || SHA₂₅₆( i_key || message ) )
     */
    internal fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray {
        // Only keys longer than 64 bytes are replaced by their 32-byte digest. A key of exactly 64
        // bytes is used as is.
        val rawKey = if (key.size > BLOCK_SIZE) Hashing.sha256(key) else key
        // copyOf zero-fills up to 64 bytes, so short keys, including empty ones, get trailing
        // 0x00.
        val paddedKey = rawKey.copyOf(BLOCK_SIZE)

        val iKey = ByteArray(BLOCK_SIZE) { i -> (paddedKey[i].toInt() xor 0x36).toByte() }
        val oKey = ByteArray(BLOCK_SIZE) { i -> (paddedKey[i].toInt() xor 0x5C).toByte() }

        val inner = Hashing.sha256(iKey + message)
        return Hashing.sha256(oKey + inner)
    }

    /**
     * Two lowercase digits per byte: a 32-byte digest gives 64 characters.
     */
    private fun ByteArray.toHexString(): String =
        joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
}
