package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector

/**
 * Extracts the prompt from the last user message and calls
 * [OpenAIProvider.generateImage], then emits the result as a [ChatChunk] with
 * the generated image and `isDone = true`.
 */
private suspend fun emitImageGeneration(
    provider: OpenAIProvider,
    collector: FlowCollector<ChatChunk>,
    messages: List<ChatMessage>,
    model: String,
) {
    val lastUserMsg = messages.filterIsInstance<ChatMessage.User>().lastOrNull()
    // With no user message, an empty prompt is still sent to generateImage.
    val prompt = lastUserMsg?.content ?: ""
    val imageProp = provider.generateImage(prompt, model)
    // One chunk carries the image, with no delta text.
    collector.emit(ChatChunk(isDone = true, attachments = listOf(imageProp)))
}
