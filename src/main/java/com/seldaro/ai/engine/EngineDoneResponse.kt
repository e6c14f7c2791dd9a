/*
 * Carries token counts, throughput and latency from a JSON object whose snake_case keys map
 * through @SerialName onto these properties.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngineDoneResponse(
    @SerialName("total_tokens")       val totalTokens: Int,
    @SerialName("prompt_tokens")      val promptTokens: Int,
    @SerialName("tokens_per_second")  val tokensPerSecond: Double,
    @SerialName("latency_ms")         val latencyMs: Double,
)
