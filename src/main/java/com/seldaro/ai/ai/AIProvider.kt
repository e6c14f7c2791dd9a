package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow

/**
 * Standard AI Provider contract.
 */
interface AIProvider {
    /** Unique identifier */
    val identifier: String

    /** Human-readable name */
    val name: String

    /** Whether this provider requires an API key */
    val requiresApiKey: Boolean get() = true
    
    /** Whether this provider requires a subscription */
    val requiresSubscription: Boolean get() = false

    /** Returns true if the provider is available */
    suspend fun isAvailable(): Boolean

    /** Validates an API key */
    suspend fun validateApiKey(apiKey: String): ValidationResult

    /** 
     * Sends a chat request and returns a flow of chunks.
     */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList()
    ): Flow<ChatChunk>

    /**
     * Rough token estimate: total content length divided by four.
     */
    fun countTokensEstimate(messages: List<ChatMessage>): Int {
        // Integer division floors the summed length: 7 characters count as one token, 3 as zero.
        // Only text content counts; images, attachments and tool calls add nothing.
        return messages.sumOf { 
            // This when is exhaustive over the sealed ChatMessage, so a new subtype will not
            // compile until it is handled here.
            when (it) {
                is com.seldaro.ai.ai.ChatMessage.User -> it.content.length
                is com.seldaro.ai.ai.ChatMessage.Assistant -> it.content.length
                is com.seldaro.ai.ai.ChatMessage.System -> it.content.length
                is com.seldaro.ai.ai.ChatMessage.Tool -> it.content.length
            }
        } / 4
    }

    /**
     * Retrieves the list of available models for this provider.
     */
    suspend fun listModels(): List<AIModel>
}
