/*
 * Defines the serializable manifest that describes a domain pack, and derives each tool's
 * JSON-Schema input from its three parameter lists.
 */
package com.seldaro.ai.packs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.Serializable

/** Build the JSON-Schema `inputSchema` for a tool from its declared parameters. */
fun PackToolSpec.toInputSchema(): JsonObject {
    // The three lists merge into one flat schema, so a parameter's location survives only in the
    // spec, and a name repeated across lists appears twice in required.
    val all = pathParams + queryParams + bodyParams
    return buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            all.forEach { p ->
                putJsonObject(p.name) {
                    // A blank type falls back to string, and a blank description is left out.
                    put("type", p.type.ifBlank { "string" })
                    if (p.description.isNotBlank()) put("description", p.description)
                }
            }
        }
        // Always emitted, even when empty; for commerce_decline_order it is [orderId,
        // reasonDescription].
        putJsonArray("required") {
            all.filter { it.required }.forEach { add(it.name) }
        }
    }
}

@Serializable
data class DomainPackManifest(
    val id: String,
    val version: String = "0.1.0",
    val displayName: String,
    val description: String = "",
    val domain: String = "commerce",
    val baseUrlKey: String = "/api/ai/v1",
    val authHeader: String = "X-API-Key",
    val credentialKey: String = "",
    val tools: List<PackToolSpec> = emptyList(),
    val prompts: List<PackPromptSpec>? = null,
    val agents: List<String>? = null,
    val requiredScopes: List<String> = emptyList(),
    val isBuiltin: Boolean = false,
)
