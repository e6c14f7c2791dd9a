/*
 * Passes tool listing, approval checks, descriptor lookups and execution straight through to the
 * wrapped registry, so it behaves exactly like the delegate.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * A [ToolRegistry] wrapper for pack-installed tools; forwards every call to [delegate].
 */
internal class PackPolicyToolRegistry(
    internal val delegate: ToolRegistry,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()

    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    /**
     * Arguments and the result pass through unchanged, and any exception from the delegate reaches
     * the caller.
     */
    override suspend fun execute(name: String, arguments: JsonObject): String =
        delegate.execute(name, arguments)
}
