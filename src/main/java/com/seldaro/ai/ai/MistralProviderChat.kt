/*
 * Streams a Mistral chat reply into the caller's collector; when tools are requested it first
 * checks the model catalog and emits a warning chunk if the model lacks tool support.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ChatChunk>.emitChatChunks(
    provider: MistralProvider,
    model: String,
    messages: List<ChatMessage>,
    tools: List<ToolDefinition>,
) {
    // Surface a non-fatal warning when tools are requested
    // but the catalog doesn't advertise tool support.
    if (tools.isNotEmpty()) {
        val models = provider.listModels()
        // A model id missing from the catalog counts as tool-capable, so it raises no warning.
        val supportsTools = models.firstOrNull { it.id == model }?.supportsTools ?: true
        if (!supportsTools) {
            val warning =
                "Model '$model' does not advertise tool support; forwarding " +
                    "${tools.size} tool(s) anyway — upstream may reject."
            Logger.w("MistralProvider", warning)
            // The warning reaches the caller as an ordinary chunk, ahead of all reply chunks.
            emit(ChatChunk("[warning] $warning"))
        }
    }

    provider.chat(
        model = model,
        messages = messages,
        tools = tools,
        seed = provider.defaultSeed?.toInt(),
    ).collect(ChatChunkForwarder(this))
}
