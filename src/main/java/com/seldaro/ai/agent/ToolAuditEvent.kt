/*
 * Holds one tool-call audit record: required identity, capability and decision fields, plus
 * optional context fields that default to null or empty lists.
 */
package com.seldaro.ai.agent

/**
 * As a data class, records compare by value, and copy() can make a new record with only some
 * fields changed.
 */
data class ToolAuditEvent(
    val eventName: String,
    val toolName: String,
    val providerId: String,
    val providerTier: ToolTrustTier,
    val surface: ToolSurfaceId,
    val capabilities: Set<Capability>,
    val decision: String,
    val argDigest: String,
    val touchedPathHashes: List<String> = emptyList(),
    val destinationHosts: List<String> = emptyList(),
    val principalTokenId: String? = null,
    val appId: String? = null,
    val businessId: String? = null,
    val traceId: String? = null,
    val parentEventId: String? = null,
    val initiatorClientId: String? = null,
    val delegationChain: List<String> = emptyList(),
    val durationMs: Long? = null,
    val outcome: String? = null
)
