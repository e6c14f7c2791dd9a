/*
 * Serializable request body for prediction; the model id goes out under the key model_id, and the
 * other fields go by their own names.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PredictRequest(
    @SerialName("model_id") val modelId: String,
    val input: String,
    val config: GenerationConfig,
    val stream: Boolean,
)
