package com.seldaro.storage.migration

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.store.UserDefaults

/**
 * Database migration runner.
 *
 * Runs all pending migrations on app upgrade.
 * Tracks the current DB version in UserDefaults.
 *
 * Usage:
 * ```kotlin
 * MigrationRunner.registerAll(*Migrations.all().toTypedArray())
 * MigrationRunner.runMigrations(userDefaults, currentDbVersion)
 * ```
 */
object MigrationRunner {
    private const val TAG = "MigrationRunner"
    private const val DB_VERSION_KEY = "database_version"

    /**
     * Process-wide registry shared by every caller. Registering the same migration twice adds a
     * second entry.
     */
    private val migrations = mutableListOf<Migration>()

    /** Register a migration pattern */
    fun register(migration: Migration) {
        migrations.add(migration)
        // The sort is stable, so when two migrations share a fromVersion, findMigrationPath uses
        // the one registered first.
        migrations.sortBy { it.fromVersion }
    }

    /** Register multiple migrations at once */
    fun registerAll(vararg migrationList: Migration) {
        migrationList.forEach { register(it) }
    }

    /**
     * Run all pending migrations from the stored version to [targetVersion].
     *
     * Filters the registered migrations to the contiguous chain
     * `storedVersion → ... → targetVersion` and executes it in order. After
     * EACH migration's `migrate()` succeeds, the stored version is
     * immediately advanced to that migration's `toVersion` — not deferred
     * until the whole chain finishes — so a failure partway through a
     * multi-step chain (e.g. the third of five migrations throws) still
     * records real progress through the first two: the next launch only
     * re-runs the failed step onward, never steps that already completed
     * cleanly.
     *
     * A failed migration step does **NOT** wipe user data, stop the
     * process, or force a reinstall — the local database version (and
     * already-completed steps) are left as-is for the next launch to retry
     * from (see [MigrationFailedException]). The caller decides how to
     * surface the failure.
     *
     * A downgrade (stored version above [targetVersion]) or a missing
     * migration chain is rejected up front, without touching stored data.
     *
     * @throws MigrationFailedException if a registered migration throws, or
     * if there is no upgrade path from the stored version to [targetVersion]
     */
    @Throws(MigrationFailedException::class)
    fun runMigrations(userDefaults: UserDefaults, targetVersion: Int): Boolean {
        // A stored 0 counts as a fresh install, so no registered migration can ever run from
        // version 0.
        val currentVersion = userDefaults.retrieveInt(DB_VERSION_KEY)

        if (currentVersion == 0) {
            // Fresh install — no migrations needed; just record the
            // target version.
            SeldaroLogger.d(TAG, "First install, setting version to $targetVersion")
            // Records the target without running any migration, even when migrations are
            // registered below it.
            userDefaults.store(DB_VERSION_KEY, targetVersion)
            return true
        }

        if (currentVersion == targetVersion) {
            // Already up to date
            return true
        }

        // Throws before any write, so on a downgrade or a gap the stored version stays exactly as
        // it was.
        val migrationsToRun = requireUpgradePath(currentVersion, targetVersion)
        val context = MigrationContext(userDefaults)

        for (migration in migrationsToRun) {
            SeldaroLogger.i(TAG, "Running migration ${migration.fromVersion} → ${migration.toVersion}: ${migration.description}")

            try {
                migration.migrate(context)
                // Advance incrementally, per migration, so a mid-chain
                // failure doesn't discard progress from steps that already
                // finished cleanly.
                userDefaults.store(DB_VERSION_KEY, migration.toVersion)
            } catch (e: Exception) {
                // Migration failed - leave the local DB version (and any
                // already-completed steps) untouched so the next launch can
                // retry, and hand the failure up without clearing user data.
                SeldaroLogger.e(TAG, "Migration ${migration.fromVersion} → ${migration.toVersion} FAILED: ${migration.description}", e)
                // The stored version now equals this step's fromVersion, because each earlier step
                // stored its toVersion. The next call therefore resumes at this step.
                throw MigrationFailedException(migration.fromVersion, migration.toVersion, e)
            }
        }

        // Already advanced incrementally inside the loop; this final write
        // is just an idempotent safety net.
        userDefaults.store(DB_VERSION_KEY, targetVersion)
        SeldaroLogger.i(TAG, "All migrations complete. Now at version $targetVersion")
        return true
    }

    /**
     * Guards [runMigrations] against running when there is no runnable path
     * from the stored version to the target -- either a downgrade
     * (stored > target) or a version range with no registered migration
     * chain. Throws [MigrationFailedException] immediately, without touching
     * any already-migrated state, so [runMigrations] never enters its step
     * loop with an incomplete chain.
     */
    private fun requireUpgradePath(storedVersion: Int, targetVersion: Int): List<Migration> {
        if (storedVersion > targetVersion) {
            // Downgrade - an older build is running against a schema a
            // newer build already wrote. Leave the local DB version
            // untouched and surface this to the caller rather than
            // silently claiming success.
            SeldaroLogger.e(TAG, "Downgrade detected ($storedVersion → $targetVersion). Data NOT cleared — install a build with schema version >= $storedVersion, or the host must offer an explicit, user-consented reset.")
            throw MigrationFailedException(
                fromVersion = storedVersion,
                toVersion = targetVersion,
                cause = IllegalStateException("Downgrade from v$storedVersion to v$targetVersion is not supported"),
            )
        }

        return findMigrationPath(storedVersion, targetVersion)
            ?: run {
                SeldaroLogger.e(TAG, "No migration path from $storedVersion to $targetVersion. Data NOT cleared.")
                throw MigrationFailedException(
                    fromVersion = storedVersion,
                    toVersion = targetVersion,
                    cause = IllegalStateException("No registered migration path from v$storedVersion to v$targetVersion"),
                )
            }
    }

    /** Find a contiguous chain of migrations from source to target */
    private fun findMigrationPath(fromVersion: Int, toVersion: Int): List<Migration>? {
        val path = mutableListOf<Migration>()
        var current = fromVersion
        while (current < toVersion) {
            // Example: with 1→2, 2→3 and 3→4 registered, a path from 1 to 3 is [1→2, 2→3].
            val next = migrations.find { it.fromVersion == current }
            if (next == null) return null // gap in chain
            path.add(next)
            current = next.toVersion
        }
        // A step that jumps past the target also counts as no path. For example, 2→5 with a target
        // of 4 leaves current at 5.
        return if (current == toVersion) path else null
    }

    /** Clear all registered migrations */
    fun clearRegistrations() {
        // After this, any stored version below the target fails with "no path" until migrations
        // are registered again.
        migrations.clear()
    }
}
