package com.seldaro.core.security

import org.kotlincrypto.hash.sha2.SHA256

/** SHA-256 digests and constant-time comparison shared by the security and network code. */
object Hashing {

    private const val HEX_DIGITS = "0123456789abcdef"

    /** SHA-256 digest of [bytes] (32 bytes). */
    fun sha256(bytes: ByteArray): ByteArray = SHA256().digest(bytes)

    /** SHA-256 of the UTF-8 bytes of [text], as 64 lowercase hex characters. */
    fun sha256Hex(text: String): String {
        val digest = sha256(text.encodeToByteArray())
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            val value = b.toInt() and 0xFF
            sb.append(HEX_DIGITS[value ushr 4]).append(HEX_DIGITS[value and 0x0F])
        }
        return sb.toString()
    }

    /** Compares [a] and [b] in time that depends only on their lengths, not on where they differ. */
    fun constantTimeEquals(a: String, b: String): Boolean {
        val x = a.encodeToByteArray()
        val y = b.encodeToByteArray()
        var diff = x.size xor y.size
        for (i in 0 until maxOf(x.size, y.size)) {
            diff = diff or ((x.getOrElse(i) { 0 }.toInt()) xor (y.getOrElse(i) { 0 }.toInt()))
        }
        return diff == 0
    }
}
