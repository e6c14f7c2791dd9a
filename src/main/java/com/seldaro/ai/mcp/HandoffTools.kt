/*
 * Implement the mint and claim handoff tools for ToolDispatcherImpl: each checks that the registry
 * is wired and its arguments are present, calls HandoffRegistry, and returns the resulting record
 * as JSON text.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Mints a handoff from the tool arguments and returns its id and URI as JSON. */
internal fun ToolDispatcherImpl.handleHandoffMint(args: JsonObject?): ToolCallResult {
    val reg = handoffRegistry ?: return errorResult("Handoff not available: registry not wired.")
    // A missing argument object gives the same error as a missing model, because model is the
    // first required field.
    if (args == null) return errorResult("Error: 'model' required")
    val model = args.stringOrNull("model") ?: return errorResult("Error: 'model' required")
    val summary = args.stringOrNull("summary") ?: return errorResult("Error: 'summary' required")
    if (model.isBlank() || summary.isBlank()) {
        return errorResult("Error: 'model' and 'summary' must be non-blank")
    }
    // from_client is optional; if it is absent or blank it becomes unknown, which is then
    // URL-encoded into the minted URI.
    val fromClient = args.stringOrNull("from_client")?.takeIf { it.isNotBlank() } ?: "unknown"
    val minted = reg.mint(fromClient, model, summary)
    // The summary is not echoed back; the caller gets only the id, the URI and the two labels.
    val payload = buildJsonObject {
        put("id", minted.handoff.id)
        put("uri", minted.uri)
        put("from_client", minted.handoff.fromClient)
        put("model", minted.handoff.model)
    }
    return textResult(payload.toString())
}

internal fun ToolDispatcherImpl.handleHandoffClaim(args: JsonObject?): ToolCallResult {
    val reg = handoffRegistry ?: return errorResult("Handoff not available: registry not wired.")
    if (args == null) return errorResult("Error: 'id' required")
    val id = args.stringOrNull("id") ?: return errorResult("Error: 'id' required")
    // An unknown id and an expired one give the same error, because pruning removes expired
    // records before the lookup.
    val handoff = reg.claim(id)
        ?: return errorResult("Handoff '$id' not found or expired.")
    val payload = buildJsonObject {
        put("id", handoff.id)
        put("summary", handoff.summary)
        put("model", handoff.model)
        put("from_client", handoff.fromClient)
        // This is true for both a first claim and a repeat one.
        put("claimed", handoff.claimed)
    }
    return textResult(payload.toString())
}
