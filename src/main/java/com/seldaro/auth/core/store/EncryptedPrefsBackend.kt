package com.seldaro.auth.core.store

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

/**
 * Real backend: encrypted SharedPreferences under [SECURE_PREFS_FILE_NAME], values
 * AES-256-GCM-encrypted, keys AES-256-SIV-encrypted, master key in the AndroidKeyStore.
 */
internal class EncryptedPrefsBackend(private val context: Context) : SecurePrefsBackend {

    override fun open(): SharedPreferences {
        // build() creates the key under the default alias when it is absent, so after
        // deleteMasterKey the next open starts with a fresh key.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun deletePrefsFile() {
        // The returned Boolean is ignored; the reopen that follows decides whether the wipe
        // worked.
        context.deleteSharedPreferences(SECURE_PREFS_FILE_NAME)
    }

    override fun deleteMasterKey() {
        // `MasterKey.Builder` defaults to this alias; it is the key that
        // `EncryptedSharedPreferences.create` wraps its data-encryption key with.
        val keyStoreHandle = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        keyStoreHandle.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
    }
}
