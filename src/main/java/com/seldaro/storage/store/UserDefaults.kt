/*
 * Persists string and integer values in one Settings store held by the companion object, so every
 * UserDefaults instance reads and writes the same data. Scoped keys prefix a key with the
 * configured app id, and retrieveScoped moves a value from the plain key to its scoped form when
 * it is first read.
 */
package com.seldaro.storage.store

import com.russhwolf.settings.Settings
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.SeldaroClientConfig

class UserDefaults {
    fun clearAll() { settings.clear() }
    fun storeMembership(value: String) { settings.putString("membership_details", value) }
    fun retrieveMembership(): String = settings.getString("membership_details", "")

    fun store(key: String, value: String) { settings.putString(key, value) }
    fun store(key: String, value: Int) { settings.putInt(key, value) }
    /**
     * Missing keys read back as the empty string, so a missing key and a stored empty string look
     * the same to callers and to retrieveScoped.
     */
    fun retrieve(key: String): String = settings.getString(key, "")
    fun retrieveInt(key: String): Int = settings.getInt(key, 0)
    fun remove(key: String) { settings.remove(key) }

    /**
     * For example, appId "shop" and key "token" give "shop.token", while an empty appId leaves the
     * key unchanged.
     */
    fun scopedKey(key: String): String {
        val appId = SeldaroClientConfig.appId
        return if (appId.isEmpty()) key else "$appId.$key"
    }

    fun storeScoped(key: String, value: String) { store(scopedKey(key), value) }

    // Falls back to the unscoped key and migrates its value to the scoped key.
    fun retrieveScoped(key: String): String {
        val scoped = retrieve(scopedKey(key))
        if (scoped.isNotEmpty()) return scoped
        val legacy = retrieve(key)
        if (legacy.isNotEmpty()) {
            store(scopedKey(key), legacy)
            remove(key)
        }
        return legacy
    }

    fun removeScoped(key: String) { remove(scopedKey(key)) }

    companion object {
        private var settings: Settings = createDefaultSettings()

        fun shared(): UserDefaults = SeldaroKoin.get()

        /**
         * Replaces the store for all instances at once, because the field lives in the companion
         * object.
         */
        fun setSettingsForTesting(newSettings: Settings) {
            settings = newSettings
        }
    }
}
