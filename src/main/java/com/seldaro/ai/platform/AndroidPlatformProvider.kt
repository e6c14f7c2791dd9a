/*
 * Supplies the Android file system, credential storage and process runner, each created once at
 * construction, plus a database path resolved from the given context.
 */
package com.seldaro.ai.platform

import android.content.Context

class AndroidPlatformProvider(
    private val context: Context,
) : PlatformProvider {

    override val fileSystem: FileSystem = AndroidFileSystem(context)

    override val credentialStorage: CredentialStorage = AndroidCredentialStorage(context)

    override val processRunner: ProcessRunner = AndroidProcessRunner()

    /**
     * Computed on every read, so the path always comes from the context's current database
     * directory.
     */
    override val databasePath: String
        get() = context.getDatabasePath("seldaro-ai.db").absolutePath

    override val platformName: String = "Android"
}
