/*
 * Wraps a tool registry so each execution runs PreToolUse hooks first, which may refuse the call,
 * then delegates and reports the result to PostToolUse hooks; definitions and approval pass
 * straight through.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Decorator that fires the [HookRegistry] around every tool execution. PreToolUse can
 * veto; PostToolUse observes. No-op when no hooks configured.
 */
class HookingToolRegistry(
    internal val delegate: ToolRegistry,
    private val hookRegistry: HookRegistry?,
) : ToolRegistry {
    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()
    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        val hooks = hookRegistry ?: return delegate.execute(name, arguments)
        // Hooks see only flat strings: objects, arrays and JSON null become "".
        val args = arguments.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: "" }
        val pre = hooks.fire(HookEvent.PreToolUse, HookPayload(HookEvent.PreToolUse, name, args))
        // A veto comes back as an error string rather than an exception, and the delegate never
        // runs.
        if (pre is HookOutcome.Blocked) return "Error: Blocked by PreToolUse hook: ${pre.reason}"
        val result = delegate.execute(name, arguments)
        // The outcome is ignored; hooks get at most 4000 characters, while the caller gets the
        // full result.
        hooks.fire(HookEvent.PostToolUse, HookPayload(HookEvent.PostToolUse, name, args, result.take(4000)))
        return result
    }
}
