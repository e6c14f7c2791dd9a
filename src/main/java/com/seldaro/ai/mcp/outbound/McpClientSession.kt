package com.seldaro.ai.mcp.outbound

import kotlinx.serialization.json.JsonObject

/**
 * Per-server MCP client lifecycle. Sessions are obtained through an
 * [McpClientSessionFactory] (see [createMcpClientSessionFactory]).
 */
interface McpClientSession {
    /** Stable identifier of the remote server this session talks to. */
    val serverId: String

    /** Pulls the remote server's tool catalog. */
    suspend fun listTools(): List<RemoteToolSpec>

    /** Invokes [wireName] with [arguments] and returns the result. */
    suspend fun callTool(
        wireName: String,
        arguments: JsonObject,
    ): RemoteCallResult

    // ── Resources ──────────────────────────────────────────────────
    // Default no-ops; implementations override them when supported.
    // An empty list / null means either "feature not supported" or
    // "no data".

    /** Lists available resources. Empty list = unsupported or no
     *  resources defined. */
    suspend fun listResources(): List<RemoteResourceSpec> = emptyList()

    /** Reads a resource by URI. `null` means the resource couldn't
     *  be read. */
    suspend fun readResource(uri: String): RemoteCallResult? = null

    // ── Prompts ────────────────────────────────────────────────────

    /** Lists available prompt templates. Empty list = unsupported
     *  or no prompts defined. */
    suspend fun listPrompts(): List<RemotePromptSpec> = emptyList()

    /** Resolves a named prompt with the supplied arguments. `null`
     *  means the prompt couldn't be resolved. */
    suspend fun getPrompt(wireName: String, arguments: Map<String, String>): RemoteCallResult? = null

    /** Tears down the session. */
    suspend fun close()
}
