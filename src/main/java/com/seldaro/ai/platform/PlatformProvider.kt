package com.seldaro.ai.platform

/**
 * The platform services a target supplies: the database location, the platform name,
 * file access, process execution and credential storage.
 */
interface PlatformProvider {
    /** Path to the backend-specific store file. */
    val databasePath: String

    /** Identifier of the host platform. */
    val platformName: String

    /** Host file access for the platform. */
    val fileSystem: FileSystem

    /** Subprocess execution; `null` on targets without one. */
    val processRunner: ProcessRunner?

    /** Target-native secret storage. */
    val credentialStorage: CredentialStorage
}
