package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector

/**
 * Extracts the prompt from the last user message and calls
 * [ImageGenerator.generateImage], then emits the result as one final [ChatChunk]
 * carrying the generated image and `done = true`.
 */
internal suspend fun FlowCollector<ChatChunk>.imageGenerationChunks(
    messages: List<ChatMessage>,
    provider: ImageGenerator,
    model: String,
) {
    val lastUserMsg = messages.filterIsInstance<ChatMessage.User>().lastOrNull()
    // With no user message, an empty prompt is still sent to generateImage.
    val prompt = lastUserMsg?.content ?: ""
    val image = provider.generateImage(prompt, model)
    // One chunk carries the image, with no delta text.
    emit(ChatChunk(done = true, media = listOf(image)))
}
