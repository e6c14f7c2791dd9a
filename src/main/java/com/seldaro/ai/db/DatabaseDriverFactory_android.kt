package com.seldaro.ai.db

import android.content.Context
import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.seldaro.ai.platform.Logger

private const val TAG = "DatabaseDriverFactory"

/**
 * Android SQLDelight driver for `seldaro-ai.db`.
 *
 * Any throw while opening the driver is logged and becomes a typed [DatabaseInitException].
 */
class DatabaseDriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver {
        // Catching Throwable, not just Exception, means errors are also logged and rethrown as
        // DatabaseInitException.
        try {
            // synchronous() adapts the coroutine-based generated schema to this blocking driver.
            return AndroidSqliteDriver(
                schema = SeldaroDatabase.Schema.synchronous(),
                context = context,
                name = "seldaro-ai.db"
            ).also { SqlDriverRegistry.driver = it } // switches on FtsSetup and VectorIndex
        } catch (e: Throwable) {
            Logger.e(TAG, "Failed to open AndroidSqliteDriver for seldaro-ai.db", e)
            throw DatabaseInitException("Failed to open Android SQLite driver", e)
        }
    }
}
