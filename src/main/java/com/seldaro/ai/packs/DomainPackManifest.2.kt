package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

/**
 * Only id and displayName have no defaults, so decoding needs them; prompts and agents stay null
 * when omitted, not empty.
 */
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
