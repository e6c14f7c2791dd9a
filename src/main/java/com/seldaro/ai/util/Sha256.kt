/*
 * SHA-256 of UTF-8 text or raw bytes, rendered as 64 lowercase hex characters.
 */
package com.seldaro.ai.util

import org.kotlincrypto.hash.sha2.SHA256

private val HEX_CHARS = "0123456789abcdef".toCharArray()

fun sha256Hex(text: String): String = sha256Hex(text.encodeToByteArray())

fun sha256Hex(bytes: ByteArray): String {
    val digest = SHA256().digest(bytes)
    val sb = StringBuilder(digest.size * 2)
    for (byte in digest) {
        // Masking with 0xFF stops sign extension: byte 0xA5 (-91) becomes 165, giving 'a' then
        // '5'.
        sb.append(HEX_CHARS[(byte.toInt() and 0xFF) ushr 4])
        sb.append(HEX_CHARS[byte.toInt() and 0x0F])
    }
    return sb.toString()
}
