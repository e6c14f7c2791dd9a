/*
 * Implements AIProvider as a provider that reports itself unavailable, lists no models, rejects
 * every key, and answers any chat with one final chunk asking for an API key.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Fallback provider that is never available and reports that no provider is configured. */
internal object NoOpAIProvider : AIProvider {
    override val identifier = "none"
    override val name = "No Provider"

    override suspend fun isAvailable() = false
    override suspend fun listModels(): List<AIModel> = emptyList()
    override suspend fun validateApiKey(apiKey: String): ValidationResult =
        ValidationResult.Failure("No provider configured", isTransient = false)

    /**
     * Model, messages and tools are ignored; the flow emits one chunk marked done and then
     * completes.
     */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
        flow {
            emit(ChatChunk("No AI provider is configured. Please add an API key in Settings.", done = true))
        }
}
