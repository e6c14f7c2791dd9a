package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One streamed chunk of a running job's output.
 */
@Serializable
data class InferenceChunkEnvelope(
    @SerialName("job_id") val jobId: String,
    val text: String = "",
    @SerialName("token_id") val tokenId: Int? = null,
    val done: Boolean = false,
    @SerialName("finish_reason") val finishReason: String? = null,
)
