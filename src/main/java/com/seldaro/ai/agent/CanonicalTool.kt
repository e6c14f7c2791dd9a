package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * The single representation every provider converts to and from.
 */
data class CanonicalTool(
    val name: String,

    /** The tool's description. */
    val description: String,

    /** Input schema. */
    val inputSchema: JsonObject,

    /** How far this tool reaches. Defaults to [ToolClassification.ReadOnly]. */
    val classification: ToolClassification = ToolClassification.ReadOnly,

    /** Hard timeout in milliseconds. No default. */
    val timeoutMs: Long,

    /** Whether a user must confirm before this runs. */
    val requiresApproval: Boolean = false,

    /** Surfaces this tool is reachable on. Defaults to every surface. */
    val surfaces: Set<ToolSurfaceId> = ToolSurfaceId.entries.toSet(),

    /** Platforms this tool is reachable on. Defaults to every platform. */
    val platforms: Set<PlatformId> = PlatformId.entries.toSet(),

    /** Who owns [execute]. */
    val provider: ToolProviderIdentity,

    /** Names this tool answers to beyond [name]. */
    val aliases: Set<String> = emptySet(),

    /** Run the tool. */
    val execute: suspend (input: JsonObject) -> String,
) {
    /** The projection to a [ToolDefinition]. */
    fun toToolDefinition(): ToolDefinition =
        ToolDefinition(name = name, description = description, parameters = inputSchema)

    /** Every declared field, [execute] aside. */
    /** Whether [query] names this tool, by its name or one of its [aliases]. */
    fun answersTo(query: String): Boolean = name == query || query in aliases

    internal fun declaration(): List<Any?> =
        listOf(name, description, inputSchema, classification, timeoutMs, requiresApproval, surfaces, platforms, provider, aliases)
}
