package com.seldaro.storage.migration

import com.seldaro.storage.store.UserDefaults

/**
 * Context provided to each migration containing access
 * to the previous database state for reading old data.
 */
class MigrationContext(
    val userDefaults: UserDefaults
) {
    /** Remove a key from the old database */
    fun removeKey(key: String) {
        userDefaults.remove(key)
    }

    /** Read a value from the old database */
    fun readString(key: String): String? = userDefaults.retrieve(key)

    /** Write a value to the new database */
    fun writeString(key: String, value: String) {
        // Reads and writes both go through the same userDefaults, so a value written here is
        // readable by later steps.
        userDefaults.store(key, value)
    }
}
