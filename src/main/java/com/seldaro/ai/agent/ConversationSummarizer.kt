package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.LocalSpecialistRouter
import com.seldaro.ai.ai.ModelTask

/**
 * Condenses older conversation messages into one summary the agent loop keeps in place of them.
 * When [compiler] reports an installed on-device summarizer and the local provider is registered,
 * the summary runs there; otherwise it runs on the current provider with the caller's model.
 */
class ConversationSummarizer(
    private val providers: AIProviderRegistry,
    private val compiler: LocalSpecialistRouter? = null,
) {
    /** Returns the summary text, or null when no provider answered with text. */
    suspend fun summarize(messages: List<ChatMessage>, modelId: String): String? {
        if (messages.isEmpty()) return null
        val localId = compiler?.resolveId(ModelTask.SUMMARIZER)
        val local = localId?.let { providers.providers.firstOrNull { p -> p.identifier == "seldaro-local" } }
        val provider = local ?: providers.currentProvider.value ?: return null
        val model = if (local != null && localId != null) localId else modelId
        val transcript = messages.joinToString("\n") { m ->
            when (m) {
                is ChatMessage.User -> "User: ${m.content}"
                is ChatMessage.Assistant -> "Assistant: ${m.content}"
                is ChatMessage.System -> "System: ${m.content}"
                is ChatMessage.Tool -> "Tool ${m.toolName ?: ""}: ${m.content.take(2000)}"
            }
        }
        val prompt = listOf(
            ChatMessage.System(
                "Summarize the conversation below in a few short paragraphs. Keep file paths, " +
                    "decisions, open tasks and facts the assistant will need later.",
            ),
            ChatMessage.User(transcript),
        )
        val out = StringBuilder()
        provider.chat(model, prompt).collect { out.append(it.content) }
        return out.toString().trim().ifBlank { null }
    }
}
