@file:JvmName("McpClientToolPolicyKt")

package com.seldaro.ai.mcp

/** Client id of the automator client. */
const val AUTOMATOR_CLIENT_ID: String = "seldaro-automator"

/**
 * The retrieval + safe-read surface the automator client may use.
 */
val AUTOMATOR_ALLOWED_TOOLS: Set<String> = setOf(
    // context / indexing
    "search_code", "search_symbols", "search_definitions", "get_file", "get_chunk",
    "get_file_structure", "find_references", "get_symbol_usages", "get_project_overview",
    "seldaro_context",
)

/**
 * Hard-refused for this client regardless of [AUTOMATOR_ALLOWED_TOOLS]:
 * the mutating/executing tools plus the cross-tool session bridges and the
 * session-scoped history reads.
 */
val AUTOMATOR_HARD_DENIED_TOOLS: Set<String> = setOf(
    "write_file", "edit_file",                                  // mutation
    "run_tests", "format_file", "task", "task_plan",             // execution
    "web_search", "page_fetch",                                   // external search
    "handoff_mint", "handoff_claim",                             // session bridges
    "recall_conversation", "get_session_summary",                // session-scoped
)

/** Registry consulted by [mcpClientToolPolicyFor]. Extend by adding entries here. */
val MCP_CLIENT_TOOL_POLICIES: Map<String, ReadOnlyMcpClientPolicy> = mapOf(
    AUTOMATOR_CLIENT_ID to ReadOnlyMcpClientPolicy(
        clientId = AUTOMATOR_CLIENT_ID,
        allowed = AUTOMATOR_ALLOWED_TOOLS,
        hardDenied = AUTOMATOR_HARD_DENIED_TOOLS,
    ),
)

/**
 * Resolve the policy for a client id (trimmed, lowercased). Unknown/absent/blank client →
 * [McpClientToolPolicy.Unrestricted].
 */
fun mcpClientToolPolicyFor(clientId: String?): McpClientToolPolicy {
    val key = clientId?.trim()?.lowercase()?.ifBlank { null } ?: return McpClientToolPolicy.Unrestricted
    return MCP_CLIENT_TOOL_POLICIES[key] ?: McpClientToolPolicy.Unrestricted
}

/**
 * The uniform denial string for a blocked call. Names both the tool and the client.
 */
fun mcpPolicyRefusal(clientId: String, toolName: String): String =
    "Error: tool '$toolName' is not available to MCP client '$clientId' (read-only client profile)."
