/*
 * Supports the context inspector by listing the MCP tools it can call, turning one typed query
 * into each tool's argument object, grouping timestamps into age labels and scoring context
 * entries for confidence. None of these helpers keeps state, but dayBucket reads the system clock
 * on every call, so its label changes as time passes.
 */
package com.seldaro.ai.ui.screens.contextinspector

import com.seldaro.ai.mcp.ContextEntry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.ln
import kotlin.time.Clock

/**
 * MCP tools the inspector can query against an indexed project.
 */
val contextToolOptions: List<String> = listOf(
    "search_code",
    "search_symbols", "get_file", "get_chunk", "list_files", "get_project_overview", "get_imports", "get_context",
    "get_file_structure", "search_definitions", "find_references", "get_call_graph",
    "analyze_dependencies", "analyze_inheritance", "get_metrics", "find_dead_code", "find_complex_files",
    "analyze_impact", "get_dependency_graph", "get_all_metrics",
)

/** Builds the correct JSON argument shape for each tool, using [queryValue] as its primary input. */
fun buildToolArguments(toolName: String, queryValue: String): JsonObject = buildJsonObject {
    // Tools that need a key always get it, even when the query is blank; optional keys are left
    // out when the query is blank. Unknown tools get an empty object.
    when (toolName) {
        "search_code", "search_symbols" -> put("query", queryValue)
        "get_file", "get_file_structure" -> put("path", queryValue)
        "get_chunk", "get_context", "get_call_graph", "find_references", "analyze_inheritance",
        "analyze_impact" -> put("symbol", queryValue)
        "search_definitions" -> put("name", queryValue)
        "get_imports", "analyze_dependencies" -> put("file", queryValue)
        "list_files" -> if (queryValue.isNotBlank()) put("directory", queryValue)
        "find_dead_code", "get_dependency_graph", "get_all_metrics" -> if (queryValue.isNotBlank()) put("directory", queryValue)
        "get_metrics" -> if (queryValue.isNotBlank()) put("file", queryValue)
        "get_project_overview", "find_complex_files" -> Unit
        else -> Unit
    }
}

fun dayBucket(epochMs: Long): String {
    // A future timestamp gives a negative age, which falls into "Today"; an entry from 30 hours
    // ago falls into "Yesterday".
    val age = Clock.System.now().toEpochMilliseconds() - epochMs
    val day = 24 * 60 * 60 * 1000L
    return when { age < day -> "Today"; age < 2 * day -> "Yesterday"; age < 7 * day -> "This week"; else -> "Older" }
}

/** Heuristic: active + frequently accessed scores high-confidence. */
val ContextEntry.confidenceScore: Float
    get() {
        // Any status other than the three named ones gets a base of 0.4.
        val base = when (status) { "ACTIVE" -> 0.6f; "SUPERSEDED" -> 0.3f; "ARCHIVED" -> 0.1f; else -> 0.4f }
        // The bonus grows with the log of the access count and reaches 0.4 at 100 accesses. For
        // example, 9 accesses gives about ln 10 / ln 101 × 0.4 ≈ 0.2.
        val recency = if (accessCount <= 0) 0f else ((ln(accessCount + 1.0) / ln(101.0)) * 0.4).toFloat()
        // An ACTIVE entry with 100 or more accesses reaches the 1.0 cap.
        return (base + recency).coerceIn(0f, 1f)
    }
