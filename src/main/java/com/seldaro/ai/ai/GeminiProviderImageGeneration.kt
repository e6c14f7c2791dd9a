package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Generate an image from the content of the last user message and emit it as a
 * single, final [ChatChunk].
 */
internal fun GeminiProvider.imageGenerationFlow(
    messages: List<ChatMessage>,
    model: String,
): Flow<ChatChunk> = flow {
    val lastUserMessage = messages.filterIsInstance<ChatMessage.User>().lastOrNull()
    // Without any user message the prompt falls back to an empty string rather than failing.
    val prompt = lastUserMessage?.content ?: ""
    val media = generateImage(prompt, model)
    emit(
        ChatChunk(
            done = true,
            media = listOf(media),
        )
    )
}
