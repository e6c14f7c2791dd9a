@file:JvmName("JobGrantKt")

package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Reads a primitive claim's content, or `""` when absent or not a primitive. */
internal fun JsonObject.stringOrEmpty(key: String): String =
    ((this[key] as? JsonPrimitive)?.contentOrNull).orEmpty()

/** Reads a JSON array claim as a set of strings, ignoring null and blank entries; empty when absent. */
internal fun JsonObject.stringSet(key: String): Set<String> {
    // A claim that is not an array is treated as absent rather than failing.
    val array = this[key] as? JsonArray ?: return emptySet()
    // An entry that is an object or array is skipped.
    // Duplicate entries collapse into one.
    return array.mapNotNull { element ->
        (element as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }.toSet()
}

/**
 * Decodes the URL-safe, unpadded base64 a JWT segment uses. Decoding stops at the first `=`.
 *
 * Returns `null` on a character outside the alphabet rather than throwing.
 */
fun decodeBase64Url(input: String): ByteArray? {
    if (input.isEmpty()) return ByteArray(0)
    val out = ArrayList<Byte>(input.length * 3 / 4 + 3)
    var buffer = 0
    var bits = 0
    for (ch in input) {
        if (ch == '=') break
        val value = BASE64_URL_INDEX[ch] ?: return null
        // Each character adds six bits, and a byte is emitted once eight are buffered. Four
        // characters give three bytes. Two give one byte, and the four leftover bits are dropped.
        // Bits shifted out of the Int are harmless, because at most 13 low bits are ever read.
        buffer = (buffer shl 6) or value
        bits += 6
        if (bits >= 8) {
            bits -= 8
            out.add(((buffer shr bits) and 0xFF).toByte())
        }
    }
    return out.toByteArray()
}

private val BASE64_URL_INDEX: Map<Char, Int> =
    ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_")
        .withIndex().associate { (i, c) -> c to i }
