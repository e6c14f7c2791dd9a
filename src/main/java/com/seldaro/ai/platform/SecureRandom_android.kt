/*
 * Hands out n random bytes from one shared SecureRandom instance.
 */
package com.seldaro.ai.platform

import java.security.SecureRandom

private val sr = SecureRandom()

fun secureRandomBytes(n: Int): ByteArray {
    val b = ByteArray(n)
    sr.nextBytes(b)
    return b
}
