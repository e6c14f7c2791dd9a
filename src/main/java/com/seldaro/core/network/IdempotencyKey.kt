package com.seldaro.core.network

import com.seldaro.core.security.Hashing
import com.seldaro.core.security.SecureRandomBytes

/**
 * Builds `Idempotency-Key` values for API calls.
 *
 * [fresh] produces a random UUID v4 string from secure entropy; [forRequest] derives a
 * deterministic key from `(operation, payload, user)` so the same logical request always maps
 * to the same key.
 */
object IdempotencyKey {

    /** A fresh random UUID-shaped key (RFC 4122 v4) from [SecureRandomBytes]. */
    fun fresh(): String {
        val bytes = SecureRandomBytes.nextBytes(UUID_BYTE_COUNT)
        // Keeps the low nibble and forces the high nibble to 0100, marking the UUID as version 4.
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x40).toByte() // version 4
        // Forces the top two bits to 10, the RFC 4122 variant.
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte() // variant
        val sb = StringBuilder(UUID_STRING_LENGTH)
        bytes.forEachIndexed { index, b ->
            if (index == 4 || index == 6 || index == 8 || index == 10) sb.append('-')
            val value = b.toInt() and 0xFF
            sb.append(HEX_DIGITS[value ushr 4]).append(HEX_DIGITS[value and 0x0F])
        }
        return sb.toString()
    }

    /**
     * A deterministic dedup key for `(operation, payload, userId)`: the given [bodyHash], or else a
     * SHA-256 of `payload.toString()`, followed by the optional [userId] so two users issuing the
     * same request don't collide.
     */
    fun forRequest(operation: String, payload: Any, bodyHash: String? = null, userId: String? = null): String =
        keyOf(operation, bodyHash ?: Hashing.sha256Hex(payload.toString()), userId)

    /** As [forRequest], hashing the given JSON payload with SHA-256. */
    fun forRequest(operation: String, payloadJson: String, userId: String? = null): String =
        keyOf(operation, Hashing.sha256Hex(payloadJson), userId)

    private fun keyOf(operation: String, digest: String, userId: String?): String {
        // With no userId, the key has no suffix, so identical requests from different users share
        // one key.
        val scope = if (userId != null) "-$userId" else ""
        return "$operation-$digest$scope"
    }

    private const val HEX_DIGITS = "0123456789abcdef"
    private const val UUID_BYTE_COUNT = 16
    private const val UUID_STRING_LENGTH = 36
}
