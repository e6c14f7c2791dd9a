/*
 * Holds one process-wide SqlDriver slot that callers assign and read; it starts as null.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.db.SqlDriver

object SqlDriverRegistry {
    /**
     * Volatile so that a driver assigned on one thread is seen by readers on other threads.
     */
    @Volatile
    var driver: SqlDriver? = null
}
