/*
 * Models the four chat message kinds as a sealed hierarchy, each fixing its own role string, so a
 * when over ChatMessage needs no else branch.
 */
package com.seldaro.ai.ai

sealed class ChatMessage {
    /**
     * Set in each subclass body rather than the constructor, so equals, copy and toString ignore
     * it.
     */
    abstract val role: String

    data class User     (
        val content: String,
        val images: List<ImageContent> = emptyList(),
        val attachments: List<MediaAttachment> = emptyList()
    ) : ChatMessage() {
        override val role = "user"
    }
    data class Assistant(val content: String = "", val toolCalls: List<ToolCallData>? = null) : ChatMessage() {
        override val role = "assistant"
    }
    data class System(val content: String) : ChatMessage() {
        override val role = "system"
    }
    /**
     * Tool output counts as Trusted unless the caller passes another provenance.
     */
    data class Tool(
        val content: String, 
        val toolCallId: String? = null, 
        val toolName: String? = null,
        val provenance: com.seldaro.ai.agent.ContentProvenance = com.seldaro.ai.agent.ContentProvenance.Trusted,
        val providerId: String? = null
    ) : ChatMessage() {
        override val role = "tool"
    }
}
