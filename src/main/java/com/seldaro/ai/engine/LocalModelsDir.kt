package com.seldaro.ai.engine

import com.seldaro.ai.platform.PlatformProvider

/** Default local models root: a "models" directory alongside the platform DB file. */
fun localModelsDir(provider: PlatformProvider): String {
    val db = provider.databasePath
    val lastSlash = maxOf(db.lastIndexOf('/'), db.lastIndexOf('\\'))
    // A result of -1 (no separator) or 0 (e.g. "/app.db") both yield relative "models".
    return if (lastSlash <= 0) "models" else db.substring(0, lastSlash) + "/models"
}
