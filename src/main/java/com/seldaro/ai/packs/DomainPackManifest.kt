package com.seldaro.ai.packs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Build the JSON-Schema `inputSchema` for a tool from its declared parameters. */
fun PackToolSpec.toInputSchema(): JsonObject {
    // Path, query and body params share one flat property map. A name repeated across lists keeps
    // only its last declaration.
    val all = pathParams + queryParams + bodyParams
    return buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            all.forEach { p ->
                putJsonObject(p.name) {
                    put("type", p.type.ifBlank { "string" })
                    if (p.description.isNotBlank()) put("description", p.description)
                }
            }
        }
        // Always emitted, even when empty.
        putJsonArray("required") {
            all.filter { it.required }.forEach { add(it.name) }
        }
    }
}
