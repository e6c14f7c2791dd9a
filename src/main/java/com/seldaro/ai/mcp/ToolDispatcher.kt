/*
 * Declares how tools are listed, observed and invoked, plus helpers that read optional typed
 * fields from JSON tool arguments.
 */
package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

interface ToolDispatcher {
    fun listTools(): List<McpTool>
    /** Emits the tool list whenever it changes.
     *  Default implementation emits once so the stream is never empty. */
    val toolsFlow: Flow<List<McpTool>> get() = flowOf(listTools())
    /**
     * Arguments are nullable, so a call may carry no argument object.
     */
    suspend fun callTool(name: String, arguments: JsonObject?): ToolCallResult
}

/**
 * Null when the key is absent, holds an object or array, or holds JSON null.
 */
internal fun JsonObject.stringOrNull(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Also null when the primitive's content does not parse as an Int, such as "abc".
 */
internal fun JsonObject.intOrNull(key: String): Int? =
    (this[key] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.booleanOrNull(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull
