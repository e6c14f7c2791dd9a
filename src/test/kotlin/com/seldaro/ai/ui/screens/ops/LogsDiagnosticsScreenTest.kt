/*
 * Makes two tool calls with null arguments, then checks the log screen's counts and its level
 * filter. The two calls give 2 entries, one of which is counted as a failure. After the INFO chip
 * is clicked, only the get_imports entry remains and list_files no longer appears.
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
import com.seldaro.ai.ui.screens.LogsDiagnosticsScreen

@RunWith(RobolectricTestRunner::class)
class LogsDiagnosticsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsTheToolCallsAndFiltersByLevel() {
        val koin = startAppGraph()
        val dispatcher = koin.get<ToolDispatcher>()
        runBlocking { dispatcher.callTool("list_files", null); dispatcher.callTool("get_imports", null) }
        rule.setAppContent { LogsDiagnosticsScreen(mcpMetrics = koin.get<McpMetrics>()) }
        // Both calls are already in McpMetrics before the screen is composed, so these assertions
        // need no wait.
        rule.onNodeWithText("2 of 2 entries").assertIsDisplayed()
        rule.onNodeWithText("Failures: 1").assertIsDisplayed()
        rule.onAllNodesWithText("INFO").onFirst().performClick() // the filter chip, above the entries
        rule.onNodeWithText("1 of 2 entries").assertIsDisplayed()
        rule.onNodeWithText("get_imports").assertIsDisplayed()
        // No node may read list_files, which means its entry was filtered out of the list.
        rule.onAllNodesWithText("list_files").assertCountEquals(0)
    }
}
