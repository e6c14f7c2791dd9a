package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * An agent preset: its instructions ([systemPrompt]), the tools and paths it may use
 * ([toolScope]), its verification recipe and model preferences. Built-ins come from
 * [builtinAgents]; user agents are decoded from JSON files by [AgentRegistryImpl].
 */
@Serializable
data class AgentDefinition(
    val id: String,
    val version: String = "1.0.0",
    val displayName: String,
    val description: String = "",
    val systemPrompt: String,
    val toolScope: ToolScope = ToolScope(),
    val verification: VerificationRecipe? = null,
    val modelPreferences: ModelPreferences? = null,
    val packId: String? = null,
    val isBuiltin: Boolean = false,
    val provenanceSource: String? = null,
)
