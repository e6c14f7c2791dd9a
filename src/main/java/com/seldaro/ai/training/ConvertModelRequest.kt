package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Request to convert a model into the formats named in [artifacts],
 * which defaults to `gguf_q4_k_m`.
 */
@Serializable
data class ConvertModelRequest(
    @SerialName("model_id") val modelId: String,
    val artifacts: List<String> = listOf("gguf_q4_k_m"),
    val verify: JsonObject? = null,
)
