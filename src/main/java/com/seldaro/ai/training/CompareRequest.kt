/*
 * Serializable request carrying a model, an optional second model to compare to, one message list
 * per prompt and an optional token cap, using snake_case wire names.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompareRequest(
    val model: String,
    @SerialName("compare_to") val compareTo: String? = null,
    /** One [PromptMessage] list per prompt. */
    val prompts: List<List<PromptMessage>>,
    @SerialName("max_new_tokens") val maxNewTokens: Int? = null,
) {
    /**
     * These limits are plain constants, and nothing in this class checks prompts or maxNewTokens
     * against them.
     */
    companion object {
        const val MAX_PROMPTS = 8
        const val MAX_NEW_TOKENS = 512
    }
}
