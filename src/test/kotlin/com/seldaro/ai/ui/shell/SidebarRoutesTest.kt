package com.seldaro.ai.ui.shell

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.SidebarItem.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Past the gates, each sidebar row opens its route's screen in the detail pane. */
@RunWith(RobolectricTestRunner::class)
class SidebarRoutesTest {
    @get:Rule val rule = createComposeRule()

    // A line only the route's screen shows. PREVIEW (an Android WebView) needs a device.
    private val screenText = mapOf(
        CODE_HOME to "Open a project and drop in files", AGENT_SESSION to "EXPLORER", AGENT to "Select model",
        SEARCH to "Search Your Code", EDITOR to "Find (Ctrl+F)", OVERVIEW to "Add a project, pick the one",
        SYMBOLS to "browse its symbols", CHUNKS to "browse its chunks", ARCHITECTURE to "Architecture Explorer",
        CODE_BROWSER to "browse its contents", DEPENDENCIES to "Dependency Analysis", METRICS to "Code Metrics",
        GIT_HISTORY to "Git history", TEAM_KNOWLEDGE to "Team knowledge", DATABASE to "Cross_references",
        AGENT_RUNS to "Every agent run", MARKETPLACE to "Curated agents", MODELS to "On-device and Ollama models",
        TRAINING to "Fine-tune a model", COST to "Track estimated token usage", MCP_CONTROL to "Control the MCP server",
        MCP_RESOURCES to "URI-addressable resources", MCP_TOOLS to "MCP Tools Registry", MCP_PROMPTS to "Prompt Registry",
        CONTEXT_INSPECTOR to "Preview AI context", INTEGRATIONS to "Registering Seldaro AI's MCP server",
        STORE_AGENT to "Activate your agent", DASHBOARD to "Your code intelligence workspace", PERFORMANCE to "Tool execution latency",
        LOGS to "Recent MCP tool call history", ONBOARDING to "step-by-step walkthrough", PROFILE to "CURRENT WORKSPACE",
        ACCOUNT to "APPEARANCE", SETTINGS to "Providers, servers, on-device models",
    )

    @Test fun eachSidebarRowOpensItsScreen() {
        startShellGraph()
        signedInUserWithWorkspace()
        rule.setApp()
        rule.waitForText("Acme Assistant")
        // Every row but the admin-only ones and Preview.
        assertEquals(SidebarItem.entries.filter { it.section.name != "ADMIN" && it != PREVIEW }.toSet(), screenText.keys)
        for ((item, text) in screenText) {
            // Rows of a collapsed section show once its header is opened. (Clicks go through the UI thread: the nav graph's lifecycle wants it.)
            if (rule.onAllNodesWithText(item.label).fetchSemanticsNodes().isEmpty())
                rule.onAllNodesWithText(item.section.label.uppercase()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.onAllNodesWithText(item.label).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText(text, 5_000)
        }
    }
}
