package com.seldaro.storage.di

import com.seldaro.core.di.SeldaroSDKBuilder
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.storage.DatabaseConfig
import com.seldaro.storage.database.AppDatabase
import java.util.concurrent.CancellationException
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

private const val TAG = "LocalDatabase"
private const val LOCAL_DATABASE_OPEN = "com.seldaro.storage.localDatabase.open"

/**
 * Registers a [DatabaseConfig] so that SDK init opens the local database eagerly:
 * ```
 * SeldaroSDK.init(baseUrl) { localDatabase(DatabaseConfig(name = "seldaro.db")) }
 * ```
 * A null config registers nothing and leaves the database unopened.
 */
public fun SeldaroSDKBuilder.localDatabase(config: DatabaseConfig?) {
    if (config != null) module(localDatabaseModule(config))
}

/** Koin module that opens the local database eagerly at SDK init. */
public fun localDatabaseModule(config: DatabaseConfig): Module = module {
    single<DatabaseConfig> { config }
    // The named qualifier keeps this definition apart from the unqualified LocalDatabaseBootstrap
    // in storageModule, so neither replaces the other. createdAtStart makes Koin build it, and so
    // open the database, when the container starts.
    single<LocalDatabaseBootstrap>(qualifier = named(LOCAL_DATABASE_OPEN), createdAtStart = true) {
        openLocalDatabase(config)
    }
}

/**
 * Opens the SDK store from [config]'s [DatabaseConfig.name], created via [AppDatabase].
 * Returns what was resolved; a failure to open is logged, not thrown, so a caller
 * that doesn't use storage still initializes. When [config] is missing or its name
 * is blank, the database is not opened.
 */
internal fun openLocalDatabase(
    config: DatabaseConfig?,
    database: AppDatabase = AppDatabase.shared(),
): LocalDatabaseBootstrap {
    // Trimming makes a whitespace-only name count as blank; " seldaro.db " opens "seldaro.db".
    val name = config?.name?.trim().orEmpty()
    if (config == null || name.isEmpty()) {
        if (config != null) {
            SeldaroLogger.e(TAG, "DatabaseConfig has a blank name; the SDK's local database was NOT opened", null)
        } else if (!database.isOpen) {
            SeldaroLogger.w(
                TAG,
                "No DatabaseConfig was given, so the SDK's local database is NOT open: " +
                    "SDK reads return nothing and writes throw DatabaseNotOpenException. " +
                    "Pass localDatabase(DatabaseConfig(...)) to SeldaroSDK.init, or call " +
                    "AppDatabase.shared().createDb(name) before the first storage access.",
            )
        }
        // isOpen reports the database's real state, which can be true even though nothing was
        // opened here.
        return LocalDatabaseBootstrap(databaseName = null, isOpen = database.isOpen)
    }
    try {
        database.createDb(name)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not logged and swallowed as a failure to open.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e(
            TAG,
            "The SDK's local database '$name' failed to open; SDK reads return nothing and writes throw " +
                "DatabaseNotOpenException: ${e.message}",
            e,
        )
    }
    // databaseName is set even when createDb failed, so isOpen is the only sign of success.
    return LocalDatabaseBootstrap(databaseName = name, isOpen = database.isOpen)
}
