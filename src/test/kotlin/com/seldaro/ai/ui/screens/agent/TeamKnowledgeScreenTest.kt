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
            repo.upsertEntity("decision", "Use SQLite", "Local store is SQLite", "{}")
            repo.upsertEntity("concept", "Mesh relay", "Peers relay frames", "{}")
        }
        rule.setContent { TeamKnowledgeScreen(repository = repo, syncService = koin.get<KnowledgeSyncService>()) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("concept · Mesh relay").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Search knowledge").performTextInput("SQLite")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("concept · Mesh relay").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("decision · Use SQLite").performClick()
        rule.onNodeWithText("Local store is SQLite").assertIsDisplayed()
    }
}
