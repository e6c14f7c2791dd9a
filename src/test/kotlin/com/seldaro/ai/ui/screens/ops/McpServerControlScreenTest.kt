/*
 * Makes one tool call through the dispatcher, then checks that the server control screen reports
 * it and that Reset metrics clears it. The screen and the dispatcher share one McpMetrics from the
 * graph, so the call made before composing is what the screen shows.
 */
package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.ui.screens.McpServerControlScreen
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class McpServerControlScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun showsTheCallsMadeThroughTheDispatcherAndResetsThem() {
        val koin = startAppGraph()
        val metrics = koin.get<McpMetrics>()
        // Clears any calls already recorded, so the count reads exactly 1 after the single call
        // below.
        metrics.reset()
        runBlocking { koin.get<ToolDispatcher>().callTool("list_files", null) }
        rule.setAppContent { McpServerControlScreen(metrics = metrics) }
        rule.onNodeWithText("Calls: 1", substring = true).assertIsDisplayed()
        rule.onNodeWithText("list_files", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Reset metrics").performClick()
        // After the reset the counter reads 0, and the empty-list message takes the place of the
        // list_files row.
        rule.onNodeWithText("Calls: 0", substring = true).assertIsDisplayed()
        rule.onNodeWithText("No tool calls yet.").assertIsDisplayed()
    }
}
