/*
 * Bundles one hook event with optional tool, message and session details for kotlinx
 * serialization.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Only event is required, and the other fields default to null when omitted.
 */
@Serializable
data class HookPayload(
    val event: HookEvent,
    val toolName: String? = null,
    val toolArguments: Map<String, String>? = null,
    val toolResult: String? = null,
    val userMessage: String? = null,
    val sessionId: String? = null
)
