/*
 * Renders one lazy-list row per tool, with its metrics summary found by tool name.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.mcp.McpTool
import com.seldaro.ai.mcp.ToolMetricsSummary

@Composable
private fun LazyItemScope.ToolCardItem(
    tool: McpTool,
    toolMetrics: Map<String, ToolMetricsSummary>,
) {
    // Tools absent from the map get null.
    ToolCard(tool, toolMetrics[tool.name])
}
