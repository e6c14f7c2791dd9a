package com.seldaro.ai

import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.core.storage.DatabaseConfig
import kotlin.concurrent.thread

/**
 * Runs [block] on a new daemon thread named [name]; the returned handle
 * joins that thread.
 */
internal fun startOffCallingThread(name: String, block: () -> Unit): OffThreadJoin {
    // Daemon, so this thread never keeps the process alive by itself.
    val worker = thread(isDaemon = true, name = name) { block() }
    // Joining blocks the caller until block returns or throws.
    return OffThreadJoin { worker.join() }
}

/**
 * Database config for the SDK, backed by the app's application context.
 */
internal fun sdkDatabaseConfig(name: String): DatabaseConfig =
    DatabaseConfig.Android(
        context = AndroidAppContext.require(),
        name = name,
        version = 1,
    )
