package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ContextResource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Schema and argument helpers for the context-surface tools.

private fun ContextResource.matches(filter: String?): Boolean =
    filter.isNullOrBlank() || uri.contains(filter, ignoreCase = true) || name.contains(filter, ignoreCase = true)

private fun objectSchema(
    required: List<String> = emptyList(),
    properties: JsonObjectBuilder.() -> Unit,
): JsonObject = buildJsonObject {
    put("type", "object")
    putJsonObject("properties", properties)
    // The "required" key is left out entirely when nothing is required.
    if (required.isNotEmpty()) put("required", JsonArray(required.map { JsonPrimitive(it) }))
}

/**
 * Only string primitives count; a number or boolean under the key yields null rather than its
 * text.
 */
private fun JsonObject.argString(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Nested arrays or objects fall back to their JSON text; a missing or non-object value gives an
 * empty map.
 */
private fun JsonObject.argStringMap(key: String): Map<String, String> =
    (this[key] as? JsonObject)?.mapValues { (_, value) ->
        (value as? JsonPrimitive)?.content ?: value.toString()
    } ?: emptyMap()
