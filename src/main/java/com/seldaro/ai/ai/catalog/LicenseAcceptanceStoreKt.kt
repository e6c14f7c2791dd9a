package com.seldaro.ai.ai.catalog

import com.seldaro.ai.platform.PlatformProvider

private const val FILE_NAME = "license-acceptances.json"

/** Resolve the on-disk license-acceptance path in the directory of the database file. */
fun licenseAcceptancesPath(provider: PlatformProvider): String {
    val db = provider.databasePath
    // Either separator counts, so "/data/app.db" gives "/data/license-acceptances.json". With no
    // separator or one at index 0, the bare name is used.
    val slash = maxOf(db.lastIndexOf('/'), db.lastIndexOf('\\'))
    return if (slash <= 0) FILE_NAME else db.substring(0, slash) + "/" + FILE_NAME
}
