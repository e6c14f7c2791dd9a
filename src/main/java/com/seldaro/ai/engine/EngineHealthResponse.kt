/*
 * Decodes a health reply from snake_case JSON keys; no field has a default, so every key must be
 * present.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngineHealthResponse(
    val status: String,
    @SerialName("loaded_models")
    val loadedModels: List<String>,
    @SerialName("memory_usage_mb")
    val memoryUsageMB: Double,
)
