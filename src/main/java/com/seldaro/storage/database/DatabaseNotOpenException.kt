package com.seldaro.storage.database

/**
 * Thrown when a write is attempted while no local SQLite file is open, so unsaved data is
 * impossible to produce silently. Carries actionable guidance on how to open the database.
 */
class DatabaseNotOpenException internal constructor(message: String) : IllegalStateException(message)

/**
 * For example, databaseNotOpen("put") gives a message stating that 'put' was NOT written.
 */
internal fun databaseNotOpen(operation: String): DatabaseNotOpenException =
    DatabaseNotOpenException(
        "Local database is not open, so '$operation' was NOT written. Open it before the first " +
        "storage access: SeldaroSDK.init { localDatabase(DatabaseConfig(...)) }, " +
        "AppInitializer.initialize with a databaseConfig, or AppDatabase.shared().createDb(name)."
    )
