package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.DeclaredToolAnnotations
import kotlinx.serialization.json.JsonObject

/**
 * A remote server's tool definition as it arrives in `tools/list`, in wire
 * form.
 */
public data class RemoteToolSpec(
    /** The tool's name as the SERVER reports it. */
    val wireName: String,
    val description: String,
    /** The tool's `inputSchema` in wire form, used as-is. */
    val inputSchema: JsonObject,
    /**
     * The server's self-declared hints. Sits BESIDE `wireName`, and defaults
     * to an empty annotation set, so callers constructing specs without
     * annotations get the parser's floor rather than anything wider.
     */
    val annotations: com.seldaro.ai.agent.DeclaredToolAnnotations =
        com.seldaro.ai.agent.DeclaredToolAnnotations(),
)
