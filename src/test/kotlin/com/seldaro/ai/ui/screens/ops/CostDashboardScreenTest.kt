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
import com.seldaro.ai.ui.screens.CostDashboardScreen

@RunWith(RobolectricTestRunner::class)
class CostDashboardScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun breaksTheCostOfToolCallsDownPerTool() {
        val koin = startAppGraph()
        runBlocking { koin.get<ToolDispatcher>().callTool("list_files", null) }
        rule.setAppContent { CostDashboardScreen(mcpMetrics = koin.get<McpMetrics>()) }
        rule.onNodeWithText("PER-TOOL TOKEN USAGE").assertExists()
        rule.onNodeWithText("list_files").assertExists()
        rule.onAllNodesWithText("No MCP tool calls recorded yet", substring = true).assertCountEquals(0)
    }
}
