/*
 * Holds an Android Context, database name and version; the companion function Android just passes
 * them to the constructor.
 */
package com.seldaro.core.storage

import android.content.Context

class DatabaseConfig(val context: Context, val name: String, val version: Int) {
    companion object {
        fun Android(context: Context, name: String, version: Int): DatabaseConfig {
            return DatabaseConfig(context, name, version)
        }
    }
}
