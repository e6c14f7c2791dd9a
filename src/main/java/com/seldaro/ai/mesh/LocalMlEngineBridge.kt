/*
 * Serves mesh inference requests from a local ML provider: it reports the provider's model ids and
 * the engine kinds given at construction, and relays each streamed chat chunk as a chunk envelope
 * tagged with the request's job id.
 */
package com.seldaro.ai.mesh

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.mesh.LocalEngineBridge
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceMessage
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshCapabilities
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Adapter that exposes a [LocalMLProvider] through the [LocalEngineBridge]
 * interface.
 */
class LocalMlEngineBridge(
    private val provider: LocalMLProvider,
    private val engineKinds: List<String>,
) : LocalEngineBridge {

    /**
     * Only model ids are exposed; any other model details from the provider are dropped.
     */
    override suspend fun availableModels(): List<String> =
        provider.listModels().map { it.id }

    override fun capabilities(): MeshCapabilities =
        MeshCapabilities(
            engineKinds = engineKinds,
        )

    /**
     * The flow is cold, so the provider call starts only when a caller collects it, and no tools
     * are ever offered to the model.
     */
    override fun infer(request: InferenceRequestEnvelope): Flow<InferenceChunkEnvelope> = flow {
        val messages = request.messages.map { it.toChatMessage() }
        provider.chat(
            model = request.model,
            messages = messages,
            tools = emptyList(),
        ).collect { chunk ->
            emit(
                InferenceChunkEnvelope(
                    jobId = request.jobId,
                    text = chunk.content,
                    done = chunk.done,
                    finishReason = chunk.finishReason,
                )
            )
        }
    }

    /**
     * Any role outside the four exact names, including different casing, is sent as a user
     * message.
     */
    private fun InferenceMessage.toChatMessage(): ChatMessage = when (role) {
        "system" -> ChatMessage.System(content)
        "user" -> ChatMessage.User(content)
        "assistant" -> ChatMessage.Assistant(content)
        "tool" -> ChatMessage.Tool(content)
        else -> ChatMessage.User(content)
    }
}
