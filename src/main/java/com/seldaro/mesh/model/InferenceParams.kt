/*
 * Holds serializable sampling settings; the JSON keys for maxTokens and topP are snake_case, and a
 * missing key decodes to its default.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InferenceParams(
    @SerialName("max_tokens") val maxTokens: Int = 1024,
    val temperature: Double = 0.7,
    @SerialName("top_p") val topP: Double = 0.9,
)
