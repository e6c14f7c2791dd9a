package com.seldaro.storage.database

/**
 * Identifies the **local database**: its fixed name and schema [VERSION].
 *
 * [DatabaseConfig.Companion] holds the constants.
 */
class DatabaseConfig private constructor() {
    /**
     * The constructor is private, so these constants are reached only through the companion.
     */
    companion object {
        /** The local database file name. */
        const val NAME: String = "FRIENDLY"

        /** Schema version of the local data. */
        const val VERSION: Int = 17
    }
}
