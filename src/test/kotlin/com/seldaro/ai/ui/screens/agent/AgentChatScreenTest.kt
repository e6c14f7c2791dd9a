/*
 * Renders the agent chat screen on the app's real Koin graph under Robolectric. It checks that
 * sending a message with no provider configured leads to a prompt to pick a model instead of a
 * call.
 */
package com.seldaro.ai.ui.screens.agent

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.ui.screens.AgentChatScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentChatScreenTest {
    @get:Rule val rule = createComposeRule()

    /** No provider key here: sending asks for a model instead of calling one. */
    @Test fun sendingWithoutAProviderAsksForAModel() {
        // The graph runs against the local backend server with no provider key stored, so no model
        // is chosen.
        startAppGraph()
        rule.setContent { AgentChatScreen(onNavigate = {}) }
        rule.onNodeWithText("Message...", substring = true).performTextInput("Explain the build")
        rule.onNodeWithContentDescription("Send").performClick()
        // Waits up to five seconds for the prompt, and substring matching allows for text around
        // it.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Pick a model first", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
