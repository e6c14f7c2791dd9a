package com.seldaro.storage.di

/**
 * The result of opening the SDK's KMP local store. Its only purpose is to force
 * construction of the database at SDK init (instead of lazily at the first store
 * call). Read it for the resolved database name / open state if you need them.
 */
public class LocalDatabaseBootstrap internal constructor(
    /** The database file name actually created, or null if it was not opened. */
    public val databaseName: String?,
    /** Whether the database opened. */
    public val isOpen: Boolean,
)
