package com.seldaro.ai.ui.screens.agent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.ui.screens.AgentRunsScreen
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentRunsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsARecordedRunAndShowsItsDetails() {
        val koin = startAppGraph()
        val store = koin.get<AgentRunStore>()
        runBlocking {
            store.recordStart(AgentRunRecord("r1", "Fix the build", "Make CI green", "llama3", "ollama", "running", "chat", System.currentTimeMillis()))
            store.recordCompletion("r1", "completed", System.currentTimeMillis(), inputTokens = 12, outputTokens = 34)
        }
        rule.setContent { AgentRunsScreen(store, koin.get<ComputeAgentSubmitter>()) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Fix the build").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Fix the build").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Status: completed").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Tokens: 12 in · 34 out").assertIsDisplayed()
        rule.onNodeWithText("Make CI green").assertIsDisplayed()
    }
}
