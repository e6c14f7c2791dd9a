@file:JvmName("AIClientKt")

package com.seldaro.ai.integrations

import com.seldaro.ai.mcp.McpMergeStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Whether `configText` already has a `"seldaro-ai"` server registered under the
 * shape described by [strategy]. Malformed JSON (or a non-object root) is
 * treated as not registered.
 */
internal fun isSeldaroRegisteredIn(
    configText: String?,
    strategy: McpMergeStrategy,
): Boolean {
    if (configText.isNullOrBlank()) return false

    // Not parseable means "not registered".
    val parsed = runCatching { Json.parseToJsonElement(configText) }.getOrNull() ?: return false

    val root = parsed as? JsonObject ?: return false
    // Zed keeps servers under context_servers; every other strategy uses mcpServers.
    val key = when (strategy) {
        McpMergeStrategy.ZED_SHAPE -> "context_servers"
        else -> "mcpServers"
    }

    // A missing or non-object servers entry counts as not registered; only the key is checked,
    // never its value.
    val servers = root[key] as? JsonObject ?: return false
    return servers.containsKey("seldaro-ai")
}
