package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sampling settings sent with a predict request to the inference engine. */
@Serializable
data class GenerationConfig(
    @SerialName("max_tokens") val maxTokens: Int = 512,
    val temperature: Double = 0.7,
    @SerialName("top_p") val topP: Double = 0.9,
    @SerialName("top_k") val topK: Int = 40,
    @SerialName("repetition_penalty") val repetitionPenalty: Double = 1.0,
    @SerialName("stop_sequences") val stopSequences: List<String> = emptyList(),
)
