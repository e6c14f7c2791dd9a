/*
 * Encrypts each value on set and stores it in private SharedPreferences; get reverses this, and
 * any decryption failure comes back as null with a warning. Only encrypt can create the keystore
 * key. Decrypt only looks the key up and throws if it is missing.
 */
package com.seldaro.ai.platform

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [CredentialStorage] in private SharedPreferences, each value AES-256-GCM encrypted under a key
 * that lives in the AndroidKeyStore and stored as an `iv:ciphertext` Base64 envelope.
 */
class AndroidCredentialStorage(context: Context) : CredentialStorage {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Any failure, such as a malformed envelope, a missing key or a failed tag check, is logged
     * and returned as null, so callers see a corrupt value and an absent one alike.
     */
    override fun get(key: String): String? {
        val stored = prefs.getString(key, null) ?: return null
        return try {
            decrypt(stored)
        } catch (e: Exception) {
            Logger.w(TAG, "credential '$key' could not be decrypted", e)
            null
        }
    }

    /**
     * A null value removes the entry instead of storing anything encrypted.
     */
    override fun set(key: String, value: String?) {
        if (value == null) {
            delete(key)
            return
        }
        prefs.edit().putString(key, encrypt(value)).apply()
    }

    override fun delete(key: String) {
        prefs.edit().remove(key).apply()
    }

    internal companion object {
        const val PREFS_NAME = "seldaro_ai_credentials"
        const val KEY_ALIAS = "seldaro_ai_credentials_key"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BITS = 128
        private const val TAG = "AndroidCredentialStorage"

        fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

        /**
         * Reuses the key stored under the alias if there is one; otherwise it generates a 256-bit
         * AES key restricted to GCM with no padding. Since only encrypt calls this, the first set
         * creates the key.
         */
        private fun secretKey(): SecretKey {
            (keyStore().getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return generator.generateKey()
        }

        fun encrypt(plain: String): String {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher picks a fresh one on each call. It is read back from
            // cipher.iv and stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP)
        }

        fun decrypt(envelope: String): String {
            require(EncryptedEnvelope.looksLikeEnvelope(envelope)) { "not an iv:ciphertext envelope" }
            val (ivB64, ctB64) = envelope.split(":")
            // A missing key is an error rather than a reason to generate one, because a new key
            // could not open values sealed with the old one.
            val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey
                ?: throw IllegalStateException("Keystore key $KEY_ALIAS is missing")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // doFinal throws when the GCM tag does not verify, as with altered ciphertext or a key
            // other than the one that sealed the value.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, Base64.decode(ivB64, Base64.NO_WRAP)))
            return String(cipher.doFinal(Base64.decode(ctB64, Base64.NO_WRAP)), Charsets.UTF_8)
        }
    }
}
