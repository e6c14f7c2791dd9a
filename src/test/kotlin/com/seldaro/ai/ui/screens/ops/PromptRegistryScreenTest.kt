/*
 * Drives the prompt registry screen using the registry from the app graph. Typing a name filters
 * the list to one entry, and clicking that entry opens its template. The template appears later,
 * so the test polls for it before asserting its text.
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
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.ui.screens.PromptRegistryScreen

@RunWith(RobolectricTestRunner::class)
class PromptRegistryScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun findsAPromptAndShowsItsTemplate() {
        val registry = startAppGraph().get<PromptRegistry>()
        rule.setAppContent { PromptRegistryScreen(promptRegistry = registry) }
        // hasSetTextAction picks the search field, the only editable node the screen is expected
        // to show here.
        rule.onNode(hasSetTextAction()).performTextInput("find-bugs")
        rule.onNodeWithText("Showing 1 of", substring = true).assertIsDisplayed()
        // The search field now also holds find-bugs, so the matcher excludes editable nodes to
        // reach the list entry.
        rule.onNode(hasText("find-bugs") and !hasSetTextAction()).performClick()
        // Polls up to five seconds for template text mentioning get_file_structure before the
        // exact assertion below.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("get_file_structure", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Use get_file to read '{{file}}'", substring = true).assertExists()
    }
}
