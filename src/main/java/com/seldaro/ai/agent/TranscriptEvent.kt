package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Transcript-safe event record.
 *
 * Keeps only metadata for turn/history reconstruction (role, tool id, argument keys), never the raw
 * payload nor the tool's result text.
 *
 * @property role         Speaker for ordering the transcript: [ROLE_USER], [ROLE_ASSISTANT], or
 *                        [ROLE_TOOL].
 * @property toolName     Present only for [ROLE_TOOL] records (the registered tool name invoked).
 * @property argKeys      Argument keys only, never values.
 */
@Serializable
data class TranscriptEvent(
    val role: String,
    val toolName: String? = null,
    val argKeys: List<String> = emptyList(),
) {
    /**
     * role is a plain String and the constructor accepts any value; these three constants are the
     * only roles the KDoc names.
     */
    companion object {
        const val ROLE_USER = "user"
        const val ROLE_ASSISTANT = "assistant"
        const val ROLE_TOOL = "tool"
    }
}
