package com.seldaro.core.security

/** Symmetric encryption used for values kept or sent in encrypted form. */
interface ICryptoUtil {
    fun encrypt(plaintext: String, key: ByteArray): String

    @Throws(CryptoAuthenticationException::class)
    fun decrypt(ciphertext: String, key: ByteArray): String

    fun generateKey(): ByteArray
}

/** A ciphertext that is not valid Base64 or whose authentication tag does not match. */
class CryptoAuthenticationException(message: String, cause: Throwable? = null) : Exception(message, cause)
