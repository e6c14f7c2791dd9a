/*
 * Shows the tools a ToolDispatcher exposes, together with live call metrics from McpMetrics.
 * McpToolsRegistryScreen collects both flows into Compose state and filters the tools by a
 * case-insensitive query. It passes each visible tool and its metrics summary, looked up by tool
 * name, to ToolCard. Each ToolCard keeps its own expanded flag. When expanded, it reads the tool's
 * input JSON schema into a parameter table and can copy a JSON-RPC tools/call request built by
 * buildJsonRpcExample with placeholderForType. Malformed schema parts fall back to empty or
 * default values instead of throwing.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpTool
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolMetricsSummary
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import java.util.Locale

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

@Composable
fun McpToolsRegistryScreen(
    toolDispatcher: ToolDispatcher,
    mcpMetrics: McpMetrics,
    modifier: Modifier = Modifier,
) {
    // The initial value comes from listTools(), so the first frame already lists the current tools
    // before toolsFlow emits anything.
    val tools by toolDispatcher.toolsFlow.collectAsState(initial = toolDispatcher.listTools())
    // The collectAsState overload with no initial value is the StateFlow one, so the flow's
    // current metrics are used for the first frame.
    val metrics by mcpMetrics.metricsFlow.collectAsState()

    // The query is held with remember, so it lasts across recompositions of this screen but not
    // beyond them.
    var query by remember { mutableStateOf("") }

    // The list is recomputed only when tools or query changes. A blank or whitespace-only query
    // keeps every tool. Otherwise a tool stays if its name or description contains the query,
    // ignoring case; "file" matches a tool named "read_file" or one whose description mentions
    // "File".
    val filteredTools = remember(tools, query) {
        if (query.isBlank()) tools
        else tools.filter {
            it.name.contains(query, ignoreCase = true) ||
                it.description.contains(query, ignoreCase = true)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        // ---- Page header ----
        PageHeader(
            title = "MCP Tools Registry",
            subtitle = "${tools.size} tools registered. Each tool is callable via the MCP protocol by AI clients.",
        )

        // ---- Summary cards ----
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // All three summary cards use weight 1f, so they split the row into equal widths.
            ToolSummaryCard(
                label = "Total Tools",
                value = "${tools.size}",
                icon = Icons.Default.Build,
                color = AiTheme.colors.accent,
                modifier = Modifier.weight(1f),
            )
            ToolSummaryCard(
                label = "Total Calls",
                value = "${metrics.totalCalls}",
                icon = Icons.AutoMirrored.Filled.CallMade,
                color = AiTheme.colors.info.fg,
                modifier = Modifier.weight(1f),
            )
            // The average latency is shown as the raw number, with no unit or rounding added here.
            ToolSummaryCard(
                label = "Avg Latency",
                value = "${metrics.avgLatencyMs}",
                icon = Icons.Default.Speed,
                color = AiTheme.colors.warning.fg,
                modifier = Modifier.weight(1f),
            )
        }

        // ---- Search ----
        SearchBar(
            query = query,
            onQueryChange = { query = it },
            placeholder = "Search tools by name or description",
        )

        // The count compares the filtered list with the full list, for example "Showing 2 of 9"
        // while a query is active.
        Text(
            text = "Showing ${filteredTools.size} of ${tools.size}",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )

        // ---- Tools list ----
        SectionLabel("All Tools")

        // weight(1f) gives the list the height left over in the Column. This gives the LazyColumn
        // a bounded height to scroll within.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // The empty-state item appears whenever the filtered list is empty. That includes the
            // case where no tools are registered at all, when the message quotes the blank query.
            if (filteredTools.isEmpty()) {
                item {
                    EmptyStateView(
                        title = "No matching tools",
                        description = "No tools match \"$query\".",
                        icon = Icons.Default.SearchOff,
                    )
                }
            }

            // A tool with no entry in toolMetrics gets a null summary, which ToolCard shows as
            // zero calls and no metrics section.
            items(filteredTools) { tool ->
                val toolMetrics = metrics.toolMetrics[tool.name]
                ToolCard(tool = tool, summary = toolMetrics)
            }
        }
    }
}

// ============================================================================
// Tool summary card (metric strip)
// ============================================================================

@Composable
private fun ToolSummaryCard(
    label: String,
    value: String,
    icon: ImageVector,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
) {
    // The icon, value and label are stacked inside the card's content area. One color tints both
    // the icon and the value.
    PanelCard(
        modifier = modifier,
        contentPadding = PaddingValues(AiSpacing.md),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Spacer(modifier = Modifier.height(AiSpacing.xs))
        Text(
            text = value,
            color = color,
            style = AiTheme.type.numeric,
        )
        Text(
            text = label,
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )
    }
}

// ============================================================================
// Expandable tool card
// ============================================================================

@Composable
private fun ToolCard(tool: McpTool, summary: ToolMetricsSummary?) {
    // Each card starts collapsed. Tapping anywhere on the card, through PanelCard's onClick, flips
    // this flag.
    var expanded by remember { mutableStateOf(false) }
    val copy = rememberClipboardCopy()

    // animateContentSize animates the card's height change when the expanded section appears or
    // disappears.
    PanelCard(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        onClick = { expanded = !expanded },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Header row: name + expand arrow
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Build,
                    contentDescription = "Tool",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent,
                )
                Spacer(modifier = Modifier.width(AiSpacing.md - 2.dp))
                Text(
                    text = tool.name,
                    modifier = Modifier.weight(1f),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.code,
                )
                // A missing summary counts as 0 calls. A zero count is drawn in the tertiary text
                // color so that tools which have been used stand out.
                val callCount = summary?.callCount ?: 0
                Text(
                    text = "$callCount calls",
                    color = if (callCount > 0) AiTheme.colors.textPrimary
                            else AiTheme.colors.textTertiary,
                    style = AiTheme.type.numeric,
                )
                Spacer(modifier = Modifier.width(AiSpacing.sm))
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess
                                  else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    modifier = Modifier.size(18.dp),
                    tint = AiTheme.colors.textTertiary,
                )
            }

            Text(
                text = tool.description,
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )

            if (expanded) {
                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                // ---- Input schema as a parameters table ----
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel("Input Parameters", modifier = Modifier.weight(1f))
                    // The click handler builds the request text only when the button is pressed,
                    // copies it through the platform clipboard helper, and logs the tool name.
                    GhostButton(
                        text = "Copy JSON-RPC example",
                        onClick = {
                            val example = buildJsonRpcExample(tool)
                            copy(example)
                            Logger.i("McpTools", "Copied JSON-RPC example for ${tool.name}")
                        },
                        icon = Icons.Default.ContentCopy,
                        size = AiButtonSize.Compact,
                    )
                }
                // The "properties" entry is read as a JsonObject. The jsonObject accessor throws
                // when the element is not an object, and that is caught here as null, which leads
                // to the "No parameters" text.
                val props = tool.inputSchema["properties"]?.let {
                    try {
                        it.jsonObject
                    } catch (e: Exception) {
                        null
                    }
                }
                // "required" is used only when it is a JsonArray. Each element's toString() is its
                // JSON text with quotes, so trimming '"' turns "\"path\"" into "path". A missing
                // entry, a non-array or a failure all give an empty set, which means no parameter
                // is marked required.
                val required = tool.inputSchema["required"]?.let {
                    try {
                        (it as? JsonArray)?.map { element -> element.toString().trim('"') }
                            ?.toSet()
                    } catch (e: Exception) {
                        null
                    } ?: emptySet()
                } ?: emptySet()

                // A missing, malformed or empty properties object shows "No parameters" instead of
                // an empty table.
                if (props != null && props.isNotEmpty()) {
                    for ((key, valueJson) in props) {
                        // A property whose schema is not an object still gets a row: obj is null,
                        // so its type defaults to "string" and its description to an empty string.
                        val obj = try {
                            valueJson.jsonObject
                        } catch (e: Exception) {
                            null
                        }
                        // toString() on a JSON string primitive keeps its quotes, and trim('"')
                        // removes them, so "\"integer\"" becomes "integer". A missing "type" is
                        // shown as "string".
                        val type = obj?.get("type")?.toString()?.trim('"') ?: "string"
                        val description = obj?.get("description")?.toString()?.trim('"') ?: ""
                        val isRequired = key in required
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(AiRadius.sm),
                            color = AiTheme.colors.panelAlt,
                            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
                        ) {
                            Row(
                                modifier = Modifier.padding(AiSpacing.md - 2.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    text = key,
                                    color = AiTheme.colors.accent,
                                    style = AiTheme.type.codeSmall,
                                )
                                Spacer(modifier = Modifier.width(AiSpacing.sm))
                                Text(
                                    text = "($type)",
                                    color = AiTheme.colors.textSecondary,
                                    style = AiTheme.type.caption,
                                )
                                // Required parameters get a red asterisk after the type; optional
                                // ones show only the name, the type and the description.
                                if (isRequired) {
                                    Spacer(modifier = Modifier.width(AiSpacing.xs))
                                    Text(
                                        text = "*",
                                        color = AiTheme.colors.danger.fg,
                                        style = AiTheme.type.bodyStrong,
                                    )
                                }
                                Spacer(modifier = Modifier.width(AiSpacing.sm))
                                Text(
                                    text = description,
                                    modifier = Modifier.weight(1f),
                                    color = AiTheme.colors.textSecondary,
                                    style = AiTheme.type.caption,
                                )
                            }
                        }
                    }
                } else {
                    Text(
                        "No parameters",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                }

                // ---- Per-tool metrics ----
                if (summary != null && summary.callCount > 0) {
                    // This metrics section is composed only when the summary exists and records at
                    // least one call.
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                    SectionLabel("Metrics")
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ToolMetricColumn("Calls", "${summary.callCount}")
                        ToolMetricColumn("Avg Latency", "${summary.avgLatencyMs}")
                        ToolMetricColumn("P95 Latency", "${summary.p95LatencyMs}")
                        // errorRate is treated as a fraction. It is multiplied by 100 and
                        // truncated, so 0.237 shows "23%". A rate of 0.004 shows "0%" but is still
                        // colored as danger, because the color test uses the raw rate being above
                        // 0.0.
                        ToolMetricColumn(
                            "Error Rate",
                            "${(summary.errorRate * 100).toLong()}%",
                            if (summary.errorRate > 0.0) AiTheme.colors.danger.fg
                            else AiTheme.colors.success.fg,
                        )
                        ToolMetricColumn("Tokens Est.", "${summary.totalTokenEstimate}")
                    }
                }
            }
        }
    }
}

/**
 * Color.Unspecified works as a marker meaning "no override", and the value then falls back to the
 * primary text color. Only the error-rate column passes its own color.
 */
@Composable
private fun ToolMetricColumn(
    label: String,
    value: String,
    valueColor: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified,
) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )
        Text(
            text = value,
            color = if (valueColor == androidx.compose.ui.graphics.Color.Unspecified)
                AiTheme.colors.textPrimary else valueColor,
            style = AiTheme.type.numeric,
        )
    }
}

/**
 * The arguments object is built by joining strings rather than with a JSON builder. Each schema
 * property becomes key:placeholder. For properties path (string) and limit (integer), argsObj is
 * "path":"<string>","limit":0. A missing or malformed properties entry leaves it empty, which
 * gives "arguments":{}.
 */
private fun buildJsonRpcExample(tool: McpTool): String {
    val argsObj = buildString {
        val props = tool.inputSchema["properties"]?.let {
            try {
                it.jsonObject
            } catch (e: Exception) {
                null
            }
        }
        if (props != null && props.isNotEmpty()) {
            val keys = props.entries.toList()
            for ((i, e) in keys.withIndex()) {
                val key = e.key
                // A property schema that is not an object, or one with no "type", falls back to
                // "string", so it gets the quoted string placeholder.
                val type = try {
                    e.value.jsonObject["type"]?.toString()?.trim('"') ?: "string"
                } catch (ex: Exception) {
                    "string"
                }
                val placeholder = placeholderForType(type)
                append("\"").append(key).append("\":").append(placeholder)
                // A comma goes after every entry except the last, so a single property produces no
                // trailing comma.
                if (i < keys.lastIndex) append(",")
            }
        }
    }
    // The request always uses id "1" and method "tools/call". The tool name is inserted into the
    // JSON text exactly as it is.
    return """{"jsonrpc":"2.0","id":"1","method":"tools/call","params":{"name":"${tool.name}","arguments":{$argsObj}}}"""
}

// Sample JSON value for a JSON-schema type name; unknown types fall back to a string.
private fun placeholderForType(type: String): String =
    when (type.lowercase(Locale.ROOT)) {
        "number" -> "0"
        "object" -> "{}"
        "boolean" -> "false"
        "array" -> "[]"
        "integer" -> "0"
        else -> "\"<string>\""
    }
