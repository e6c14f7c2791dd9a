@file:JvmName("McpClientCredentialKt")

package com.seldaro.ai.agent

import com.seldaro.ai.platform.secureRandomBytes

/**
 * Constant-time string equality for secrets.
 */
fun constantTimeEquals(a: String, b: String): Boolean {
    // The length term keeps a prefix padded with code 0 from matching. The loop never exits early,
    // so its timing depends only on the longer length.
    var diff = a.length xor b.length
    val n = maxOf(a.length, b.length)
    for (i in 0 until n) {
        diff = diff or ((if (i < a.length) a[i].code else 0) xor (if (i < b.length) b[i].code else 0))
    }
    return diff == 0
}

/**
 * A secret string (or token id) of [requested] characters, rejection-sampled from
 * [secureRandomBytes].
 */
private fun secureAlphabet(requested: Int): String {
    val out = StringBuilder(requested)
    // About 8 in 256 bytes are rejected, so one batch can fall short; draw again until full.
    while (out.length < requested) {
        for (b in secureRandomBytes(requested)) {
            val v = b.toInt() and 0xFF
            if (v < 248) { // 248 = 62 * 4 — largest multiple of the alphabet size <= 256, so v % 62 is unbiased.
                out.append(SECRET_ALPHABET[v % SECRET_ALPHABET.length])
                if (out.length == requested) break
            }
        }
    }
    return out.toString()
}

/** 43-char (~256 bits of entropy at this alphabet size) secret, from `secureRandomBytes`. */
fun newCredentialSecret(): String = secureAlphabet(43)

/** Public token id: `mcpc_` plus 12 CSPRNG characters. */
fun newTokenId(): String = "mcpc_" + secureAlphabet(12)

private const val SECRET_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
