/*
 * Wraps one inference job for JSON, pairing a model name and messages with sampling params and an
 * optional conversation_id.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only jobId and model must be present when decoding; missing messages, params or conversation_id
 * fall back to an empty list, default InferenceParams, or null.
 */
@Serializable
data class InferenceRequestEnvelope(
    @SerialName("job_id") val jobId: String,
    val model: String,
    val messages: List<InferenceMessage> = emptyList(),
    val params: InferenceParams = InferenceParams(),
    @SerialName("conversation_id") val conversationId: String? = null,
)
