/*
 * Tests the migration runner against user defaults backed by a java.util.prefs node. setUp points
 * UserDefaults at that node, wipes it and registers the standard migration chain, and tearDown
 * clears the registrations and removes the node, so no state carries between tests. One test
 * covers a fresh install and an upgrade from version 5. The other swaps in a failing last step and
 * checks that the stored version stops at the last completed step, and that a lower or unreachable
 * target is rejected.
 */
package com.seldaro.storage.migration

import com.russhwolf.settings.PreferencesSettings
import com.seldaro.storage.store.UserDefaults
import java.util.prefs.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class MigrationRunnerTest {

    /**
     * Created on the user root of whichever PreferencesFactory the JVM uses, and removed again in
     * tearDown.
     */
    private val node = Preferences.userRoot().node("seldaro-migration-test")
    private val defaults = UserDefaults()

    @Before
    fun setUp() {
        // Points UserDefaults at the test node before clearAll, so the wipe acts on that node.
        UserDefaults.setSettingsForTesting(PreferencesSettings(node))
        defaults.clearAll()
        // Registrations live on the MigrationRunner object and outlast a test, so they are cleared
        // before the full chain is registered again.
        MigrationRunner.clearRegistrations()
        MigrationRunner.registerAll(*Migrations.all().toTypedArray())
    }

    @After
    fun tearDown() {
        MigrationRunner.clearRegistrations()
        node.removeNode()
    }

    @Test
    fun freshInstallRecordsTargetAndUpgradeWalksTheChain() {
        // With no stored version, a run to 17 records 17 directly.
        MigrationRunner.runMigrations(defaults, 17)
        assertEquals(17, defaults.retrieveInt("database_version"))

        // Storing 5 makes the next run start from an older install and step up to 17.
        defaults.store("database_version", 5)
        MigrationRunner.runMigrations(defaults, 17)
        assertEquals(17, defaults.retrieveInt("database_version"))
    }

    @Test
    fun failedStepKeepsProgressAndDowngradeOrGapIsRejected() {
        MigrationRunner.clearRegistrations()
        // Keeps the real steps up to version 3 and adds a 3→4 step that writes a key and then
        // throws, so the write made before the failure can be checked.
        MigrationRunner.registerAll(*Migrations.all().filter { it.toVersion <= 3 }.toTypedArray(), object : Migration {
            override val fromVersion = 3
            override val toVersion = 4
            override val description = "moves a key"
            override fun migrate(context: MigrationContext) {
                context.writeString("moved", context.readString("old").orEmpty())
                error("disk full")
            }
        })
        defaults.store("database_version", 1)
        defaults.store("old", "v")
        // Starting at 1, the steps to 3 succeed and the 3→4 step throws. The exception reports 3,
        // the stored version stays 3, and the key written before the error remains.
        val failure = assertThrows(MigrationFailedException::class.java) { MigrationRunner.runMigrations(defaults, 4) }
        assertEquals(3, failure.fromVersion)
        assertEquals(3, defaults.retrieveInt("database_version"))
        assertEquals("v", defaults.retrieve("moved"))

        // Both runs throw: 2 is below the stored 3, and 9 lies past the last registered step,
        // which ends at 4. In either case the stored version stays 3.
        assertThrows(MigrationFailedException::class.java) { MigrationRunner.runMigrations(defaults, 2) }
        assertThrows(MigrationFailedException::class.java) { MigrationRunner.runMigrations(defaults, 9) }
        assertEquals(3, defaults.retrieveInt("database_version"))
    }
}
