/*
 * Serializable record of one model output with its prompt, mapping multi-word fields to snake_case
 * JSON keys; only modelId, prompt and output lack defaults, so other fields may be absent from
 * input.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One captured model output together with its prompt, an optional verdict and an optional
 * correction.
 */
@Serializable
data class ModelTestSample(
    val id: Long? = null,
    @SerialName("model_id") val modelId: String,
    @SerialName("compare_model_id") val compareModelId: String? = null,
    @SerialName("job_id") val jobId: String? = null,
    val source: String = SOURCE_CHAT,
    val prompt: List<PromptMessage>,
    val output: String,
    val verdict: Verdict? = null,
    val correction: String? = null,
    @SerialName("exported_to") val exportedTo: String? = null,
    @SerialName("created_at") val createdAt: Long = 0L,
) {
    /**
     * Named values for source, which defaults to SOURCE_CHAT; source is a plain String, so other
     * values still deserialize.
     */
    companion object {
        const val SOURCE_CHAT = "chat"
        const val SOURCE_COMPARE = "compare"
        const val SOURCE_API = "api"
        const val SOURCE_MCP = "mcp"
    }
}
