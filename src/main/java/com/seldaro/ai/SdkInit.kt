package com.seldaro.ai

import com.seldaro.ai.di.appModules
import com.seldaro.ai.platform.Logger
import com.seldaro.communication.di.communicationModule
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.constant.Environment
import com.seldaro.core.di.SdkAlreadyInitializedException
import com.seldaro.core.di.SeldaroSDK
import com.seldaro.core.di.coreModule
import com.seldaro.storage.database.AppDatabase
import com.seldaro.storage.di.localDatabase
import com.seldaro.storage.di.storageModule

import org.koin.core.module.Module

import kotlin.time.TimeSource

/**
 * The name makes the database-open thread identifiable in thread dumps and logs.
 */
private const val SDK_DB_OPEN_THREAD = "acme-sdk-db-open"
private const val SDK_INIT_TAG = "SdkInit"

/**
 * SDK version stamp for the local database.
 */
internal const val SDK_DB_VERSION = 1

/**
 * Initialises the SDK with this app's settings and modules. The SDK's local
 * database is opened on a separate thread meanwhile and joined before returning.
 */
fun initSeldaroSdk(config: AppStartupConfig, extraModules: List<Module> = emptyList()) {
    val dbName = resolveSdkDatabaseName(config)
    // The database opens while the SDK initialises. The thread is joined in finally, so this call
    // never returns before the open finishes.
    val dbOpen = startOffCallingThread(SDK_DB_OPEN_THREAD) { openSdkLocalDatabase(dbName) }
    try {
        SeldaroSDK.init {
            appId = "com.seldaro.ai"
            apiBaseUrl = resolveServerUrl(config)
            brandSeedColor = 0xFF4C6FFFuL
            env = resolveEnvironment(config)
            // The same dbName feeds this config and the background open, so both refer to one
            // database.
            localDatabase(sdkDatabaseConfig(dbName))
            modules {
                +storageModule
                +coreModule
                +communicationModule
                // Caller modules are added after the built-in ones and before appModules().
                for (module in extraModules) {
                    +module
                }
                for (module in appModules()) {
                    +module
                }
            }
        }
    } catch (e: SdkAlreadyInitializedException) {
        // A repeated call in the same process is not an error. The existing graph stays, and the
        // database thread is still joined.
        Logger.i(SDK_INIT_TAG, "Acme SDK already initialised in this process; reusing the live graph")
    } finally {
        // This runs even when init throws something else, and that error propagates only after the
        // join.
        val waitMark = TimeSource.Monotonic.markNow()
        dbOpen.join()
        Logger.i(SDK_INIT_TAG, "Waited ${waitMark.elapsedNow().inWholeMilliseconds} ms for the SDK local database")
    }
}

/**
 * Name of the SDK's local database: the configured name, unless it is blank or
 * reserved for the app's own storage, in which case the default is used.
 */
fun resolveSdkDatabaseName(config: AppStartupConfig): String {
    // A missing config entry or name trims to empty and takes the default name.
    val requested = config.databaseConfig?.name.orEmpty().trim()
    if (requested.isEmpty()) {
        return "seldaro-ai-sdk.db"
    }
    // The reserved-name check uses the trimmed name.
    if (requested in SeldaroAiIdentity.RESERVED_DB_NAMES) {
        Logger.e(
            SDK_INIT_TAG,
            "databaseConfig.name '$requested' belongs to the app's own storage; opening the SDK store as 'seldaro-ai-sdk.db' instead",
        )
        return "seldaro-ai-sdk.db"
    }
    return requested
}

/**
 * Opens the SDK's local database at [name] via [open], logging how long it
 * took. Returns whether it opened.
 */
internal fun openSdkLocalDatabase(
    name: String,
    open: (String) -> Unit = { AppDatabase.shared().createDb(it) },
): Boolean {
    // Timing covers only the open call.
    val mark = TimeSource.Monotonic.markNow()
    // Any Throwable from open is reported as false, so a failed open does not abort startup.
    return try {
        open(name)
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        Logger.i(SDK_INIT_TAG, "SDK local database '$name': createDb returned in ${elapsedMs} ms")
        true
    } catch (error: Throwable) {
        // A failure here must not crash startup; the SDK carries on with empty reads.
        Logger.e(
            SDK_INIT_TAG,
            "SDK local database '$name' failed to open; SDK reads will come back empty (signed-in users may be sent to workspace setup): ${error.message}",
            error,
        )
        false
    }
}

/** Configured server URL, or the default when missing or blank. */
fun resolveServerUrl(config: AppStartupConfig): String =
    config.serverUrl?.takeIf { it.isNotBlank() } ?: "https://api.acme.example"

fun resolveEnvironment(config: AppStartupConfig): Environment = config.environment

/** Handle on work started off the calling thread; [join] waits for it to finish. */
internal fun interface OffThreadJoin {
    fun join()
}
