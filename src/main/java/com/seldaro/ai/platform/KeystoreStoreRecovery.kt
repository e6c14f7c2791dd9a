package com.seldaro.ai.platform

import android.content.Context

/**
 * Launch-time recovery of the Keystore-backed credential store. After a restore from backup or a
 * device transfer the stored envelopes arrive without their Keystore key and can never be
 * decrypted again; such a store is wiped (with its key) so the user re-enters the credentials
 * instead of every read failing.
 */
object KeystoreStoreRecovery {
    private const val TAG = "KeystoreStoreRecovery"

    fun recoverAtLaunch(context: Context) {
        val prefs = context.getSharedPreferences(AndroidCredentialStorage.PREFS_NAME, Context.MODE_PRIVATE)
        val values = prefs.all.values.filterIsInstance<String>()
        if (values.isEmpty()) return
        val unreadable = try {
            values.none { runCatching { AndroidCredentialStorage.decrypt(it) }.isSuccess }
        } catch (e: Exception) {
            true
        }
        if (!unreadable) return
        Logger.w(TAG, "credential store is unreadable (Keystore key lost); clearing ${values.size} entries")
        prefs.edit().clear().apply()
        runCatching { AndroidCredentialStorage.keyStore().deleteEntry(AndroidCredentialStorage.KEY_ALIAS) }
            .onFailure { Logger.w(TAG, "could not delete the Keystore key", it) }
    }
}
