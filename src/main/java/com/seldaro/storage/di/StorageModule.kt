package com.seldaro.storage.di

import com.seldaro.core.feature.platform.registry.PlatformService
import com.seldaro.core.feature.platform.registry.ProfileCache
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.storage.DatabaseConfig
import com.seldaro.storage.migration.MigrationFailedException
import com.seldaro.storage.migration.MigrationRunner
import com.seldaro.storage.migration.Migrations
import com.seldaro.storage.store.PersistentProfileCache
import com.seldaro.storage.store.UserDefaults
import org.koin.core.module.Module
import org.koin.dsl.module

internal val storageModule: Module = module {
    single<UserDefaults> {
        val defaults = UserDefaults()
        // Register the SDK's migrations afresh and run them up to version 17; a
        // failed migration is logged and the store is kept as it is.
        val registry = MigrationRunner
        // MigrationRunner is shared across the process, so clearing it first keeps a second start
        // from registering each migration twice.
        registry.clearRegistrations()
        Migrations.all()
            .forEach { MigrationRunner.register(it) }
        try {
            registry.runMigrations(defaults, 17)
        } catch (e: MigrationFailedException) {
            SeldaroLogger.e(
                "StorageModule",
                "DB migration v${e.fromVersion}→v${e.toVersion} failed; continuing without wipe",
                e,
            )
        }
        defaults
    }
    single<ProfileCache> {
        val cache = PersistentProfileCache(get())
        // Register the cache into the PlatformService registry.
        PlatformService.profileCache = cache
        cache
    }
    // The SDK's local store, opened eagerly at init from the registered
    // DatabaseConfig, if any.
    single<LocalDatabaseBootstrap>(createdAtStart = true) {
        // getOrNull lets init go on without localDatabase(...); the bootstrap then stays unopened
        // and logs a warning instead of failing resolution.
        openLocalDatabase(config = getOrNull<DatabaseConfig>())
    }
}
