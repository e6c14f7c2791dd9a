/*
 * Two tests of the team knowledge screen. The first stores two entities and checks that typing a
 * query hides the entity that doesn't match. It then checks that tapping the remaining row reveals
 * its summary. The second signs in, creates a business on the stub backend and pushes a teammate's
 * entity to it, then stores one local entity. It builds a KnowledgeSyncService on a fresh
 * Preferences node with team sync switched on. After Sync now, the teammate's entry must be shown
 * and no local entity may still be listed as syncable.
 */
package com.seldaro.ai.ui.screens.agent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.ui.screens.TeamKnowledgeScreen
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import com.russhwolf.settings.PreferencesSettings
import com.seldaro.ai.ui.callBackend
import com.seldaro.ai.ui.signInAppServices
import io.ktor.client.HttpClient
import java.util.prefs.Preferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamKnowledgeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun searchesTheKnowledgeEntitiesAndExpandsOne() {
        val koin = startAppGraph()
        val repo = koin.get<AppDataRepository>()
        runBlocking {
            // Arguments are kind, name, summary and a JSON string; list rows render as kind ·
            // name.
            repo.upsertEntity("decision", "Use SQLite", "Local store is SQLite", "{}")
            repo.upsertEntity("concept", "Mesh relay", "Peers relay frames", "{}")
        }
        rule.setContent { TeamKnowledgeScreen(repository = repo, syncService = koin.get<KnowledgeSyncService>()) }
        // Waiting for the unfiltered list first ensures the later disappearance comes from the
        // search, not from a list that had not loaded yet.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("concept · Mesh relay").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Search knowledge").performTextInput("SQLite")
        // Neither the Mesh relay name nor its summary contains the query, so its row must drop out
        // of the results.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("concept · Mesh relay").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("decision · Use SQLite").performClick()
        rule.onNodeWithText("Local store is SQLite").assertIsDisplayed()
    }

    @Test fun syncNowSharesTheLocalEntryAndBringsInTheTeams() {
        val koin = startAppGraph()
        val repo = koin.get<AppDataRepository>()
        val session = signInAppServices(koin, "kim@team.io")
        val business = session.callBackend("POST", "/api/store/CREATE_BUSINESS", """{"name":"Kim's Lab"}""")
        // The regex takes the first quoted "id" value from the response JSON, and the !! fails the
        // test if none is found.
        val businessId = Regex("\"id\":\"([^\"]+)\"").find(business)!!.groupValues[1]
        // A teammate's device already shared an entry with the workspace.
        session.callBackend("POST", "/api/knowledge/sync/push",
            """{"entities":[{"businessId":"$businessId","kind":"concept","name":"Mesh relay","summary":"Peers relay frames","revision":5}]}""")
        runBlocking { repo.upsertEntity("decision", "Use SQLite", "Local store is SQLite", "{}") }
        // The nanoTime suffix gives each run its own node, so no preference left by another run is
        // read.
        val prefs = Preferences.userRoot().node("seldaro-test-${System.nanoTime()}")
        // The trailing lambda supplies the business id to the service.
        val sync = KnowledgeSyncService(repo, session.credentials, koin.get<HttpClient>(), PreferencesSettings(prefs)) { businessId }
        // The flag is written into the same node the service reads through PreferencesSettings.
        prefs.putBoolean(KnowledgeSyncService.PREF_TEAM_KNOWLEDGE_SYNC, true)
        rule.setContent { TeamKnowledgeScreen(repository = repo, syncService = sync) }
        rule.onNodeWithText("Sync now").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("concept · Mesh relay").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("updated today · from team").assertExists()
        // An empty syncable list is taken to mean the local entity was pushed during the sync.
        assertEquals(emptyList<Any>(), runBlocking { repo.listSyncableEntities() })
        // The node is removed only when every assertion above has passed.
        prefs.removeNode()
    }
}
