/*
 * Adapts the app's AIProvider contract to the peer mesh. When the flow from chat is collected, it
 * turns chat messages into an inference envelope and picks a routing policy from the current
 * subscription tier and the private-mode flag. It then passes each streamed mesh chunk on as a
 * ChatChunk. Mesh errors become NetworkError only when the policy allows cloud fallback; otherwise
 * the mesh exception propagates. The model list is fixed and tool calls are refused.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.mesh.MeshClient
import com.seldaro.mesh.MeshJobFailedException
import com.seldaro.mesh.MeshNoNodeException
import com.seldaro.mesh.model.InferenceMessage
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshRoutingPolicy
import com.seldaro.mesh.model.MeshTier
import com.seldaro.mesh.transport.MeshControlChannel
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * AI Mesh provider.
 *
 * Routes prompts to the peer compute network ([com.seldaro.mesh.MeshClient])
 * instead of the cloud or a local on-device model.
 */
class MeshProvider(
    private val channel: MeshControlChannel,
    private val subscriptionRepository: SubscriptionRepository,
    private val privateModeProvider: () -> Boolean = { false },
) : AIProvider {

    override val identifier: String = IDENTIFIER
    override val name: String = "AI Mesh (peer)"
    override val requiresApiKey: Boolean = false
    override val requiresSubscription: Boolean = false

    // Reports available without checking the channel or any peer, so a missing node only shows up
    // when a chat is collected.
    override suspend fun isAvailable(): Boolean = true

    override suspend fun listModels(): List<AIModel> = MESH_MODELS

    // No key is involved, so every key validates successfully.
    override suspend fun validateApiKey(apiKey: String): ValidationResult = ValidationResult.Success

    override fun countTokensEstimate(messages: List<ChatMessage>): Int =
        super.countTokensEstimate(messages)

    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> = flow {
        // Both listed models have supportsTools false, so any request carrying tools is refused
        // before any mesh work.
        if (tools.isNotEmpty()) throw ProviderError.NotAvailable

        // Reads the subscription value each time the flow is collected, so a tier change applies
        // to later collections, not to a stream already running.
        val tier = subscriptionRepository.subscription.value.tier.toMeshTier()
        val policy = MeshRoutingPolicy.resolve(tier, privateModeProvider())

        // A fresh random id is made for each collection, so collecting the same flow twice sends
        // two separate requests.
        val requestId = Uuid.random().toString()
        val meshMessages = messages.map { InferenceMessage(it.role, it.textContent()) }
        val request = InferenceRequestEnvelope(requestId, model, meshMessages)

        try {
            // A new MeshClient is built over the shared channel for each chat, and each mesh chunk
            // maps to exactly one ChatChunk.
            MeshClient(channel).requestInference(request, policy).collect { chunk ->
                emit(
                    ChatChunk(
                        content = chunk.text,
                        done = chunk.done,
                        finishReason = chunk.finishReason,
                    ),
                )
            }
        } catch (e: MeshNoNodeException) {
            // No eligible peer; report a network error when the policy permits cloud fallback.
            if (policy.allowCloudFallback) throw ProviderError.NetworkError("mesh node unavailable")
            else throw e
        } catch (e: MeshJobFailedException) {
            // A failed job is handled the same way as a missing node.
            if (policy.allowCloudFallback) throw ProviderError.NetworkError("mesh node unavailable")
            else throw e
        }
    }

    // The when has no else branch, so a new ChatMessage subtype stops compilation here until it is
    // mapped.
    private fun ChatMessage.textContent(): String = when (this) {
        is ChatMessage.System -> content
        is ChatMessage.User -> content
        is ChatMessage.Assistant -> content
        is ChatMessage.Tool -> content
    }

    // For example, TEAM maps to ENTERPRISE. With no else branch, a new subscription tier must be
    // mapped here.
    private fun SubscriptionTier.toMeshTier(): MeshTier = when (this) {
        SubscriptionTier.FREE -> MeshTier.GENERAL
        SubscriptionTier.PRO -> MeshTier.PRO
        SubscriptionTier.TEAM -> MeshTier.ENTERPRISE
    }

    companion object {
        const val IDENTIFIER = "mesh"

        /**
         * Each contextWindow equals the first ModelCapabilities argument, so change both together.
         */
        private val MESH_MODELS = listOf(
            AIModel(
                id = "llama-3.1-8b-instruct",
                name = "Llama 3.1 8B (mesh)",
                provider = IDENTIFIER,
                contextWindow = 8192,
                supportsTools = false,
                capabilities = ModelCapabilities(8_192, false, false),
            ),
            AIModel(
                id = "qwen2.5-7b-instruct",
                name = "Qwen2.5 7B (mesh)",
                provider = IDENTIFIER,
                contextWindow = 32_768,
                supportsTools = false,
                capabilities = ModelCapabilities(32_768, false, false),
            ),
        )
    }
}
