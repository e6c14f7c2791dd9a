package com.seldaro.core.security

import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets

/**
 * AES-256-GCM implementation backed by `java.security.SecureRandom` and `javax.crypto.Cipher`.
 *
 * ## Wire format
 *
 * ```
 * [ 12-byte IV ][ ciphertext + 16-byte GCM auth tag ]
 * ```
 *
 * The IV is prepended so the receiver can extract it without out-of-band signalling.
 * The entire blob is Base64-encoded (URL-safe, no padding) for safe transport in
 * HTTP headers, query strings, and JSON payloads.
 *
 * ## Thread safety
 *
 * - [SecureRandom] instances are thread-safe; the singleton is shared across calls.
 * - `Cipher` instances are NOT thread-safe. A new instance is created per operation.
 */
@OptIn(ExperimentalEncodingApi::class)
class PlatformCryptoUtil : ICryptoUtil {

    private companion object {
        /** GCM tag length in bits. 128 bits = 16 bytes. */
        const val TAG_LENGTH_BITS = 128

        /** IV length in bytes for AES-GCM (96 bits). */
        const val IV_LENGTH = 12

        /** JCA algorithm string. */
        const val ALGORITHM = "AES/GCM/NoPadding"

        /** Required key length in bytes (AES-256). */
        const val KEY_LENGTH = 32

        val secureRandom = SecureRandom()
        /**
         * Encodes without '=' padding, and decoding accepts blobs with or without it.
         */
        val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
    }

    /**
     * Encrypts [plaintext] with AES-256-GCM.
     *
     * Steps:
     * 1. Generate a fresh 12-byte random IV.
     * 2. Initialise `Cipher` with `AES/GCM/NoPadding` in `ENCRYPT_MODE`.
     * 3. `doFinal` returns `ciphertext || tag` (tag appended by the JCA).
     * 4. Concatenate `IV || ciphertext || tag` and Base64-encode.
     *
     * @param plaintext The data to encrypt.
     * @param key       A 32-byte AES-256 key.
     * @return Base64-encoded wire blob.
     * @throws IllegalArgumentException if key is not exactly 32 bytes.
     */
    override fun encrypt(plaintext: String, key: ByteArray): String {
        // Rejecting a wrong-size key here gives an IllegalArgumentException before the JCA sees
        // it.
        require(key.size == KEY_LENGTH) { "Key must be $KEY_LENGTH bytes, got ${key.size}" }

        // A new random IV every call: reusing an IV with the same key under GCM breaks both
        // secrecy and the tag.
        val iv = ByteArray(IV_LENGTH).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance(ALGORITHM).apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_LENGTH_BITS, iv),
            )
        }

        // Output is the UTF-8 length plus 16 tag bytes. For example, "hi" gives 2 + 16 = 18, plus
        // the 12-byte IV makes 30 bytes, which encodes to 40 characters.
        val cipherAndTag = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return base64.encode(iv + cipherAndTag)
    }

    /**
     * Decrypts a wire [ciphertext] produced by [encrypt].
     *
     * Steps:
     * 1. Base64-decode the blob.
     * 2. Split the first 12 bytes as IV; the rest is ciphertext + GCM tag.
     * 3. Initialise `Cipher` with `AES/GCM/NoPadding` in `DECRYPT_MODE`.
     * 4. `doFinal` verifies the GCM tag — throws [AEADBadTagException] if tampered.
     *
     * @param ciphertext The Base64-encoded wire blob.
     * @param key        The same 32-byte AES-256 key used for encryption.
     * @return The original plaintext string.
     * @throws CryptoAuthenticationException if the blob is not valid Base64 or the GCM authentication tag does not match.
     * @throws IllegalArgumentException      if key length is wrong or blob is too short.
     */
    @Throws(CryptoAuthenticationException::class)
    override fun decrypt(ciphertext: String, key: ByteArray): String {
        require(key.size == KEY_LENGTH) { "Key must be $KEY_LENGTH bytes, got ${key.size}" }

        // Malformed Base64 surfaces as the same exception type as a tampered blob.
        val combined = try {
            base64.decode(ciphertext)
        } catch (e: IllegalArgumentException) {
            throw CryptoAuthenticationException("Invalid Base64 ciphertext", e)
        }

        // A real blob is at least 28 bytes (12-byte IV plus 16-byte tag, for empty plaintext).
        // This check only rejects blobs with nothing after the IV.
        require(combined.size > IV_LENGTH) { "Ciphertext too short to contain IV" }

        val iv = combined.copyOfRange(0, IV_LENGTH)
        val cipherText = combined.copyOfRange(IV_LENGTH, combined.size)

        val cipher = Cipher.getInstance(ALGORITHM).apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_LENGTH_BITS, iv),
            )
        }

        // Only a tag mismatch is mapped. Other cipher exceptions propagate unchanged.
        return try {
            String(cipher.doFinal(cipherText), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            throw CryptoAuthenticationException("GCM authentication tag mismatch — data may be tampered", e)
        }
    }

    /**
     * Generates a cryptographically random 256-bit (32-byte) key for AES-256-GCM.
     *
     * @return A 32-byte [ByteArray] suitable for use with [encrypt] and [decrypt].
     */
    override fun generateKey(): ByteArray {
        return ByteArray(KEY_LENGTH).also { secureRandom.nextBytes(it) }
    }
}
