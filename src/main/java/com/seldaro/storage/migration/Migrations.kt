package com.seldaro.storage.migration

/**
 * Migration patterns for the current DB version history.
 * Register these via MigrationRunner.registerAll(*Migrations.all().toTypedArray()).
 */
object Migrations {
    /**
     * This is an unbroken chain from 1 to 17, so a stored version from 1 to 16 reaches 17.
     * Dropping any entry, including a placeholder, makes findMigrationPath return null for every
     * range that crosses it.
     */
    fun all(): List<Migration> = listOf(
        // v1 -> v2: No structural migration needed - new tables created lazily
        noOp(1, 2, "0.3.92 — additive tables, created lazily"),

        // v2 -> v3
        noOp(2, 3, "0.3.93 — additive tables, created lazily"),

        // v3 -> v4
        noOp(3, 4, "0.4.76 — additive tables, created lazily"),

        // v4 -> v5: Placeholder, kept no-op so nothing spanning this step
        // errors out
        noOp(4, 5, "placeholder — historical gap"),

        // v5 -> v6
        noOp(5, 6, "1.0.20 — additive tables, created lazily"),

        // v6 -> v7: Placeholder
        noOp(6, 7, "placeholder — historical gap"),

        // v7 -> v8: Added navigation table
        noOp(7, 8, "nav table — added navigation table, created lazily"),

        // v8 -> v9: Added communication package
        noOp(8, 9, "communication package — added comms tables, created lazily"),

        // v9 -> v10: Added social tables
        noOp(9, 10, "social — added social tables, created lazily"),

        // v10 -> v11: Version bump
        noOp(10, 11, "version bump — additive tables, created lazily"),

        // v11 -> v12: Added social tables
        noOp(11, 12, "social — additive tables, created lazily"),

        // v12 -> v13: Placeholder
        noOp(12, 13, "placeholder — historical gap"),

        // v13 -> v14: Added social tables
        noOp(13, 14, "social — additive tables, created lazily"),

        // v14 -> v15: Placeholder
        noOp(14, 15, "placeholder — historical gap"),

        // v15 -> v16: Placeholder
        noOp(15, 16, "placeholder — historical gap"),

        // v16 -> v17: sqtables introduction
        noOp(16, 17, "sq tables — sqtables introduction, created lazily"),
    )

    /**
     * migrate does nothing, so running one of these only advances the stored version by one step.
     */
    private fun noOp(from: Int, to: Int, what: String): Migration {
        return object : Migration {
            override val fromVersion: Int = from
            override val toVersion: Int = to
            override val description: String = "no-op: $what"
            override fun migrate(context: MigrationContext) {
                // No-op migration — new tables are created lazily
            }
        }
    }
}
