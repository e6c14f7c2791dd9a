/*
 * Decorates another AIProvider so that chat streams are allowed or refused by a policy gate, while
 * identity properties, availability, model listing, key validation and token estimates are
 * forwarded unchanged. Only chat consults the gate; a refusal becomes a normal chunk in the stream
 * rather than an exception.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

private const val TAG = "PolicyGatedProvider"

/**
 * Wraps an [AIProvider] and gates every [chat] call through
 * [ProviderPolicyGate.denialReason]. Pass-through everything else.
 *
 * When the gate blocks the call, [chat] emits a single [ChatChunk] with
 * `isDone = true` carrying the gate's denial reason.
 */
class PolicyGatedProvider(
    val delegate: AIProvider,
    private val gate: ProviderPolicyGate,
) : AIProvider {

    override val identifier: String get() = delegate.identifier
    override val name: String get() = delegate.name
    override val requiresApiKey: Boolean get() = delegate.requiresApiKey
    override val requiresSubscription: Boolean get() = delegate.requiresSubscription

    override suspend fun isAvailable(): Boolean = delegate.isAvailable()

    override suspend fun listModels(): List<AIModel> = delegate.listModels()

    override suspend fun validateApiKey(apiKey: String): ValidationResult =
        delegate.validateApiKey(apiKey)

    /**
     * The gate runs inside the flow builder, so the check happens each time the returned flow is
     * collected, not when chat is called.
     */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val reason = gate.denialReason(
            delegate.identifier,
            delegate.requiresApiKey,
            model,
        )
        // A null reason means allowed, and the delegate's chunks are relayed unchanged.
        if (reason == null) {
            emitAll(delegate.chat(model, messages, tools))
            // Returning here keeps the denial chunk from following the delegate's stream.
            return@flow
        }
        Logger.w(TAG, "Blocked chat via ${delegate.identifier} (model=$model) by org policy")
        // The finishReason "policy_blocked" lets collectors tell a refusal apart from a model
        // reply that happens to contain the same text.
        emit(
            ChatChunk(
                content = reason,
                done = true,
                finishReason = "policy_blocked",
            ),
        )
    }

    override fun countTokensEstimate(messages: List<ChatMessage>): Int =
        delegate.countTokensEstimate(messages)
}
