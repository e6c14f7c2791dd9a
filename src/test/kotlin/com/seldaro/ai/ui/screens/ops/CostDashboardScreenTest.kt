/*
 * Tests the cost dashboard's inputs. A tool call made through the ToolDispatcher should appear in
 * the per-tool token table. A chat sent through the hosted gateway by a signed-in user should
 * appear with its model under usage. buildModelCostEntries should keep an unknown model's own id.
 * The first test composes the screen with the graph's McpMetrics after the dispatcher call, and
 * expects that call to be listed.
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
import com.seldaro.ai.ui.screens.CostDashboardScreen
import androidx.compose.runtime.CompositionLocalProvider
import com.seldaro.ai.LocalIsAuthenticated
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.SeldaroHostedProvider
import com.seldaro.ai.ui.signInAppServices
import kotlinx.coroutines.flow.toList
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.ui.screens.cost.buildModelCostEntries
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
class CostDashboardScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun breaksTheCostOfToolCallsDownPerTool() {
        val koin = startAppGraph()
        // list_files is called once with null arguments, and the test expects it to show in the
        // per-tool table.
        runBlocking { koin.get<ToolDispatcher>().callTool("list_files", null) }
        rule.setAppContent { CostDashboardScreen(mcpMetrics = koin.get<McpMetrics>()) }
        rule.onNodeWithText("PER-TOOL TOKEN USAGE").assertExists()
        rule.onNodeWithText("list_files").assertExists()
        // Zero matches shows that the empty-state text is gone once a call is recorded.
        rule.onAllNodesWithText("No MCP tool calls recorded yet", substring = true).assertCountEquals(0)
    }

    @Test fun teamUsageCountsAChatOnTheHostedGateway() {
        val koin = startAppGraph()
        val session = signInAppServices(koin, "dev@team.io")
        // toList collects the whole reply flow, so the chat has finished before the screen is
        // composed.
        runBlocking { SeldaroHostedProvider(session.credentials, koin.get()).chat("gpt-4o", listOf(ChatMessage.User("hello there")), emptyList()).toList() }
        // App() provides the signed-in state to the screens it hosts.
        rule.setAppContent { CompositionLocalProvider(LocalIsAuthenticated provides true) { CostDashboardScreen(mcpMetrics = koin.get<McpMetrics>()) } }
        // Waits up to 10 s, twice the limit used elsewhere, for the usage figures to appear.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tokens out").fetchSemanticsNodes().isNotEmpty() }
        // More than one node may read gpt-4o, so only the first match is checked.
        rule.onAllNodesWithText("gpt-4o").onFirst().assertExists()
    }

    @Test fun aModelMissingFromTheRegistryKeepsItsOwnNameInTheBreakdown() {
        // Uses an empty snapshot and an id found in no registry, with cost 1.5, 800 tokens in and
        // 200 out. single() fails unless exactly one entry comes back.
        val entry = buildModelCostEntries(McpMetricsSnapshot(), "my-finetune-7b", totalCost = 1.5, inputTokens = 800, outputTokens = 200).single()
        // With no registry match, the id serves as both model id and display name, and the
        // provider is reported as unknown.
        assertEquals(listOf("my-finetune-7b", "my-finetune-7b", "unknown"), listOf(entry.modelId, entry.displayName, entry.provider))
    }
}
