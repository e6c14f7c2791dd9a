/*
 * Encodes byte arrays as unpadded URL-safe Base64 or lowercase hex by table lookup, masking each
 * byte to 0..255 before indexing; these encoders turn the random bytes behind tokens into strings.
 */
@file:JvmName("TokenMintKt")

package com.seldaro.core.security

private const val BASE64URL_ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

private const val HEX_CHARS = "0123456789abcdef"

internal fun ByteArray.base64UrlNoPad(): String {
    if (isEmpty()) return ""
    // Capacity ceil(4n/3) is exactly the unpadded output length, e.g. 32 bytes give (128+2)/3 = 43
    // characters.
    val out = StringBuilder((size * 4 + 2) / 3)
    var i = 0
    // Each full 3-byte group becomes four 6-bit indices; a leftover of one or two bytes is handled
    // after the loop.
    while (i + 3 <= size) {
        val a = this[i].toInt() and 0xFF
        val b = this[i + 1].toInt() and 0xFF
        val c = this[i + 2].toInt() and 0xFF
        out.append(BASE64URL_ALPHABET[a ushr 2])
        out.append(BASE64URL_ALPHABET[((a and 0x03) shl 4) or (b ushr 4)])
        out.append(BASE64URL_ALPHABET[((b and 0x0F) shl 2) or (c ushr 6)])
        out.append(BASE64URL_ALPHABET[c and 0x3F])
        i += 3
    }
    // One leftover byte yields two characters and two yield three, with no '=' padding appended.
    when (size - i) {
        1 -> {
            val a = this[i].toInt() and 0xFF
            out.append(BASE64URL_ALPHABET[a ushr 2])
            out.append(BASE64URL_ALPHABET[(a and 0x03) shl 4])
        }
        2 -> {
            val a = this[i].toInt() and 0xFF
            val b = this[i + 1].toInt() and 0xFF
            out.append(BASE64URL_ALPHABET[a ushr 2])
            out.append(BASE64URL_ALPHABET[((a and 0x03) shl 4) or (b ushr 4)])
            out.append(BASE64URL_ALPHABET[(b and 0x0F) shl 2])
        }
    }
    return out.toString()
}

internal fun ByteArray.toHex(): String {
    val out = StringBuilder(size * 2)
    for (b in this) {
        // Masking keeps indices non-negative for bytes above 0x7F, e.g. byte -1 becomes 255 and
        // encodes as "ff".
        val v = b.toInt() and 0xFF
        out.append(HEX_CHARS[v ushr 4])
        out.append(HEX_CHARS[v and 0x0F])
    }
    return out.toString()
}

/** URL-safe base64 without padding. */
public fun ByteArray.encodeBase64UrlNoPad(): String = base64UrlNoPad()
