/*
 * Fills a new array of the requested size from one process-wide SecureRandom instance.
 */
@file:JvmName("SecureRandomBytes_jvmAndroidKt")

package com.seldaro.core.security

import java.security.SecureRandom

private val sharedRandom = SecureRandom()

internal fun platformSecureRandomBytes(size: Int): ByteArray {
    val buf = ByteArray(size)
    sharedRandom.nextBytes(buf)
    return buf
}
