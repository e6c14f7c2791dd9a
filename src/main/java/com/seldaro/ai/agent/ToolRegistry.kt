package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * The execution half of the tool registry: name + arguments in, model-facing
 * text out. The declaration half is [ToolCatalog].
 */
interface ToolRegistry {

    /** The LLM-facing tool definitions. */
    fun toolDefinitions(): List<ToolDefinition>

    /**
     * Executes the named tool. Returns the observation string appended to context.
     */
    suspend fun execute(name: String, arguments: JsonObject): String

    /** True if [toolName] needs user approval before running. */
    fun requiresApproval(toolName: String): Boolean

    /**
     * Metadata for [toolName], or null when unknown. The default knows no tools.
     */
    fun descriptor(toolName: String): ToolDescriptor? = null
}
