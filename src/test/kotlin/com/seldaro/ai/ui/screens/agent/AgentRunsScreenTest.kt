/*
 * Exercises the Agent Runs screen in two ways. One test writes a run straight into AgentRunStore
 * and opens its details on the screen alone. The other sends a chat turn through the full app
 * shell against a local Ollama server and then finds the run it recorded. Both read the store from
 * the app's Koin graph, so the screen lists what that store holds.
 */
package com.seldaro.ai.ui.screens.agent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.screens.AgentRunsScreen
import com.seldaro.ai.ui.shell.click
import com.seldaro.ai.ui.shell.openFromSidebar
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.ai.ui.shell.waitForText
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.ai.viewmodel.AgentViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ollama.OllamaServer

@RunWith(RobolectricTestRunner::class)
class AgentRunsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsARecordedRunAndShowsItsDetails() {
        val koin = startAppGraph()
        val store = koin.get<AgentRunStore>()
        runBlocking {
            // The run is recorded as running first, then completed with 12 input and 34 output
            // tokens.
            store.recordStart(AgentRunRecord("r1", "Fix the build", "Make CI green", "llama3", "ollama", "running", "chat", System.currentTimeMillis()))
            store.recordCompletion("r1", "completed", System.currentTimeMillis(), inputTokens = 12, outputTokens = 34)
        }
        // The screen receives the store directly, along with the compute submitter from the graph.
        rule.setContent { AgentRunsScreen(store, koin.get<ComputeAgentSubmitter>()) }
        // The list loads asynchronously, so the test waits for the title to appear before clicking
        // it.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Fix the build").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Fix the build").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Status: completed").fetchSemanticsNodes().isNotEmpty() }
        // Input and output tokens appear together on one line in the details.
        rule.onNodeWithText("Tokens: 12 in · 34 out").assertIsDisplayed()
        // The run's description appears in the details alongside its status.
        rule.onNodeWithText("Make CI green").assertIsDisplayed()
    }

    /** A chat turn on Ollama is listed in Agent Runs with the tokens of the answer it streamed. */
    @Test fun aChatTurnIsListedWithItsAnswersTokens() {
        // Starts the shell graph and signs in a user with a workspace, so the full app with its
        // sidebar can be shown.
        val koin = startShellGraph()
        signedInUserWithWorkspace("runs@example.com")
        // Points the app at an Ollama server on a free local port through the stored base URL.
        koin.get<CredentialStorage>()["ollama_base_url"] = "http://127.0.0.1:${OllamaServer.start(port = 0)}"
        rule.setApp()
        rule.openFromSidebar("Chat")
        val vm = koin.get<AgentViewModel>()
        // Waits until the view model has a provider, whose name labels the picker that is clicked
        // next.
        rule.waitUntil(20_000) { vm.currentProvider.value != null }
        rule.click(vm.currentProvider.value!!.name)
        rule.click("Ollama (Local)", last = true)
        // The model list comes from the local server, so seeing its first model shows that the
        // stored base URL is in use.
        rule.waitForText(OllamaServer.FIRST_MODEL, 20_000)
        rule.click(OllamaServer.FIRST_MODEL)
        rule.click(OllamaServer.FIRST_MODEL, last = true)
        rule.onNodeWithText("Message...", substring = true).performTextInput("Count the modules")
        rule.onNodeWithContentDescription("Send").performClick()
        // The reply echoes the message back, which shows the turn reached the local server.
        rule.waitForText("You said: Count the modules", 20_000)
        val store = koin.get<AgentRunStore>()
        // The run's title is the message text, and the run must reach completed in the store
        // before the screen is checked.
        rule.waitUntil(20_000) { runBlocking { store.list().any { it.title == "Count the modules" && it.status == "completed" } } }

        rule.click("AGENTS")
        rule.click("Agent Runs")
        rule.click("Count the modules")
        rule.waitForText("Status: completed")
        // No node shows zero output tokens, so the tokens of the streamed answer were counted.
        assertEquals(emptyList<Any>(), rule.onAllNodesWithText("· 0 out", substring = true).fetchSemanticsNodes())
        OllamaServer.stop()
    }
}
