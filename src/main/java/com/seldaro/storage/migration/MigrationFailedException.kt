package com.seldaro.storage.migration

/**
 * Thrown when a registered [Migration] fails mid-upgrade, or when there is
 * no runnable upgrade path (a downgrade or a gap in the registered chain).
 * User data is left as-is; the caller decides how to recover.
 */
class MigrationFailedException(
    val fromVersion: Int,
    val toVersion: Int,
    cause: Exception,
) : Exception(
    "Database migration from v$fromVersion to v$toVersion failed. User data has NOT been wiped. Caller must handle recovery. Cause: ${cause.message}",
    cause,
)
