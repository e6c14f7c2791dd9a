/*
 * Checks that on Android the integrations screen shows its title and a message saying that the
 * local MCP server is required. The screen is given only the CredentialStorage from the graph.
 */
package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.screens.IntegrationsScreen

@RunWith(RobolectricTestRunner::class)
class IntegrationsScreenTest {
    @get:Rule val rule = createComposeRule()

    // Android has no local MCP server, so the screen's job here is to send the user to the desktop app.
    @Test fun pointsToTheDesktopAppOnAndroid() {
        val creds = startAppGraph().get<CredentialStorage>()
        rule.setAppContent { IntegrationsScreen(credentialStorage = creds) }
        rule.onNodeWithText("Integrations").assertIsDisplayed()
        // Matched by substring because the phrase sits inside a longer message.
        rule.onNodeWithText("requires the local MCP server", substring = true).assertIsDisplayed()
    }
}
