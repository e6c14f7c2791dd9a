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
import com.seldaro.ai.ui.screens.McpToolsRegistryScreen

@RunWith(RobolectricTestRunner::class)
class McpToolsRegistryScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun searchesTheRegisteredToolsAndShowsTheirCallCounts() {
        val koin = startAppGraph()
        val dispatcher = koin.get<ToolDispatcher>()
        runBlocking { dispatcher.callTool("list_files", null) }
        rule.setAppContent { McpToolsRegistryScreen(toolDispatcher = dispatcher, mcpMetrics = koin.get<McpMetrics>()) }
        rule.onNode(hasSetTextAction()).performTextInput("list_files")
        val card = hasText("list_files") and !hasSetTextAction()
        rule.onNodeWithText("Showing 1 of", substring = true).assertIsDisplayed()
        rule.onNodeWithText("1 calls").assertIsDisplayed()
        rule.onAllNodesWithText("search_code").assertCountEquals(0)
        rule.onNode(card).performClick()
        rule.onNodeWithText("Copy JSON-RPC example").assertIsDisplayed()
    }
}
