package com.seldaro.storage.app

import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.platform.registry.ProfileCache
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.socket.QueuePersistenceLoader
import com.seldaro.core.network.socket.QueuePersistenceProvider
import com.seldaro.core.network.socket.SeldaroSocketClient
import com.seldaro.storage.database.AppDatabase
import com.seldaro.storage.di.localDatabaseModule
import com.seldaro.storage.di.storageModule
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.store.UserDefaults
import org.koin.mp.KoinPlatform

/**
 * One-call startup for the stack.
 *
 * Wires the layers in order from a single [AppStartupConfig]:
 *
 * 1. **Koin** — core module + storage module + optional local-DB module
 * 2. **ProfileCache** — resolved from Koin so it is activated
 * 3. **Offline-queue persistence** — backs the socket client's queue with [UserDefaults]
 * 4. **SeldaroConfig** — sets server URL + environment
 * 5. **Database** — creates the local DB (when a database config is supplied)
 * 6. **Sync engine**
 * 7. **App callback** — the app's own extra setup
 *
 * Apps that do not supply [AppStartupConfig.databaseConfig] receive the core
 * and storage modules only.
 */
object AppInitializer {

    /**
     * Order matters. Koin must start first because steps 1b and 1c resolve from its root scope. A
     * Koin, database or sync failure propagates to the caller, but ProfileCache and
     * queue-persistence failures are only logged. onInitialize runs only if every earlier step
     * returned.
     */
    fun initialize(config: AppStartupConfig) {
        // ── 1. Koin — core + storage + optional local-DB module ──────────────
        SeldaroKoin.init(
            listOf(
                coreModule,
                storageModule,
                config.databaseConfig?.let { localDatabaseModule(it) },
            ).filterNotNull(),
        )

        // ── 1b. ProfileCache ──────────────────────────────────────────────────
        // Resolved after Koin has started; a failure is logged, not thrown.
        runCatching {
            // The returned instance is discarded. The lookup itself is the point, so that
            // ProfileCache exists before anything later needs it.
            KoinPlatform.getKoin()
                .scopeRegistry.rootScope.get<ProfileCache>()
        }.onFailure { e ->
            SeldaroLogger.e("AppInitializer", "ProfileCache activation failed", e)
        }

        // ── 1c. Offline-queue persistence ─────────────────────────────────────
        // Give the SeldaroSocketClient's offline queue a key-value store so
        // queued socket events survive an app restart. The socket client is
        // resolved straight off Koin's root scope; empty stored values load
        // as null, and saving null removes the key.
        runCatching {
            val defaults = KoinPlatform.getKoin()
                .scopeRegistry.rootScope.get<UserDefaults>()
            // A null value deletes the key rather than storing a placeholder, which keeps cleared
            // entries from lingering in UserDefaults.
            val save = QueuePersistenceProvider { key, value ->
                if (value != null) defaults.store(key, value) else defaults.remove(key)
            }
            // An empty stored string loads as null, so a key that was never stored and one stored
            // as empty look the same to the queue.
            val load = QueuePersistenceLoader { key ->
                defaults.retrieve(key).ifEmpty { null }
            }
            KoinPlatform.getKoin()
                .scopeRegistry.rootScope.get<SeldaroSocketClient>()
                .offlineQueue.attachPersistence(save, load)
        }.onFailure { e ->
            SeldaroLogger.e("AppInitializer", "Offline-queue persistence attach failed", e)
        }

        // ── 2. SeldaroConfig ──────────────────────────────────────────────────
        // Both the mode and the shared config are set from the environment.
        SeldaroConfig.mode = config.environment
        // Copying to a local allows the smart cast below. An explicit serverUrl overrides the
        // environment's default setup, while setMode above uses the environment in both branches.
        val serverUrl = config.serverUrl
        if (serverUrl != null) {
            SeldaroConfig.shared().setupFor(serverUrl)
        } else {
            SeldaroConfig.shared().setup(config.environment)
        }

        // ── 3. Local database ─────────────────────────────────────────────────
        config.databaseConfig?.let { dbCfg ->
            try {
                AppDatabase.shared().createDb(dbCfg.name)
            } catch (e: Exception) {
                SeldaroLogger.e("AppInitializer", "Failed to create database '${dbCfg.name}'", e)
                // Rethrown after logging, so startup stops here and neither Sync.init nor
                // onInitialize runs.
                throw e
            }
        }

        // ── 4. Sync engine ────────────────────────────────────────────────────
        try {
            // Runs after the optional database is created. Without a databaseConfig it still runs,
            // just with no local DB created here.
            Sync.init()
        } catch (e: Exception) {
            SeldaroLogger.e("AppInitializer", "Failed to initialize sync — data may be stale", e)
            throw e
        }

        // ── 5. App-specific extras ────────────────────────────────────────────
        config.onInitialize?.invoke()
    }
}
