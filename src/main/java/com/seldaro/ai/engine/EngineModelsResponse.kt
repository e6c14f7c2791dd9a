/*
 * Holds the decoded available model entries alongside a plain string list named loaded.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class EngineModelsResponse(
    val available: List<EngineModelInfo>,
    val loaded: List<String>,
)
