package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ToolProviderIdentity

/**
 * A resource the server can read without invoking the model.
 *
 * Discovery lists uri/name/description/mimeType only (see [McpResource]);
 * [read] produces the resource's content.
 *
 * [aliases] are additional identifiers this resource answers to besides [uri].
 */
data class ContextResource(
    val uri: String,
    val name: String,
    val description: String,
    val mimeType: String = "text/plain",
    val provider: ToolProviderIdentity,
    val aliases: Set<String> = emptySet(),
    val deprecated: Boolean = false,
    val read: suspend () -> ResourceContent?,
) {
    /**
     * Matching is exact and case-sensitive, against the uri or any alias.
     */
    fun answersTo(query: String): Boolean = uri == query || query in aliases
    /**
     * Only uri, name, description and mimeType carry over. Provider, aliases, deprecated and read
     * stay server-side.
     */
    fun toMcpResource(): McpResource = McpResource(uri, name, description, mimeType)
}
