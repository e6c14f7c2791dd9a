package com.seldaro.storage.migration

/**
 * Represents a single database migration step.
 * Each migration runs exactly once on app upgrade.
 */
interface Migration {
    /** Source version */
    val fromVersion: Int

    /** Target version */
    val toVersion: Int

    /** Description for logging */
    val description: String

    /** Execute the migration */
    fun migrate(context: MigrationContext)
}
