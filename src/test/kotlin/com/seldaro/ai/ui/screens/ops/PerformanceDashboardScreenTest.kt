/*
 * Checks that the performance dashboard builds per-tool rows from the metrics of the app graph.
 * Two tool calls go through that graph's dispatcher before the screen is composed, so the metrics
 * already hold them when the first frame is drawn.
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
import com.seldaro.ai.ui.screens.PerformanceDashboardScreen

@RunWith(RobolectricTestRunner::class)
class PerformanceDashboardScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun tablesLatencyAndReliabilityPerTool() {
        val koin = startAppGraph()
        val dispatcher = koin.get<ToolDispatcher>()
        // runBlocking makes both calls finish before setAppContent, so nothing has to be awaited
        // afterwards.
        runBlocking { dispatcher.callTool("list_files", null); dispatcher.callTool("get_imports", null) }
        rule.setAppContent { PerformanceDashboardScreen(mcpMetrics = koin.get<McpMetrics>()) }
        // A single node must read 50.0 % for the two recorded calls; onNodeWithText fails on zero
        // matches or on several.
        rule.onNodeWithText("50.0 %").assertExists()
        rule.onNodeWithText("list_files").assertExists()
        rule.onNodeWithText("get_imports").assertExists()
    }
}
