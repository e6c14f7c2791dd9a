package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.training.PromptMessage

/**
 * Attributes completed assistant replies in a chat to the local engine model
 * that served them, and builds the prompt context for a reply.
 */
object ReplyAttribution {
    /** Most-recent context turns captured with a reply (bounds record size). */
    const val MAX_PROMPT_TURNS = 20

    /** The only provider whose replies are attributed to a model. */
    const val PROVIDER_ID = "seldaro-local"

    /**
     * Rolling per-chat cursor: whether the first snapshot has been seen, and
     * the message ids already processed. [models] is accumulated state.
     */
    data class State(
        val primed: Boolean = false,
        val seen: Set<String> = emptySet(),
        /** Completed-reply ids → the engine model that served them. */
        val models: Map<String, String> = emptyMap(),
    )

    /**
     * Fold one message snapshot into the cursor. Pure.
     * The first snapshot only primes: messages already present are never
     * attributed. Later, every newly seen non-blank assistant message is
     * attributed to [model] when the provider is the local engine and the
     * model is ratable.
     */
    fun next(
        state: State,
        messages: List<AgentMessage>,
        provider: String,
        model: String,
        ratable: (String) -> Boolean,
    ): State {
        /**
         * Any ids already in the first snapshot are marked seen, so existing history is never
         * attributed. The returned state starts with no models.
         */
        if (!state.primed) {
            return State(primed = true, seen = messages.mapTo(HashSet()) { it.id })
        }
        /**
         * Newness is judged by id only. An assistant message that is blank when first seen is
         * marked seen and is not attributed later, even if it gains content.
         */
        val fresh = messages.filterNot { it.id in state.seen }
        /**
         * Returns the same instance when nothing is new.
         */
        if (fresh.isEmpty()) return state
        /**
         * Fresh ids are marked seen even when attribution is off. Switching to the local provider
         * later does not attribute them after the fact.
         */
        val attributable = provider == PROVIDER_ID && model.isNotBlank() && ratable(model)
        val mapping = if (attributable) {
            fresh
                .filter { it.role == MessageRole.ASSISTANT && it.content.isNotBlank() }
                .associate { it.id to model }
        } else {
            emptyMap()
        }
        return state.copy(
            seen = state.seen + fresh.map { it.id },
            models = state.models + mapping,
        )
    }

    /**
     * Everything before [reply] in the transcript as role/content prompt
     * entries (tool turns and blank turns drop out). Bounded to the last
     * [MAX_PROMPT_TURNS] turns.
     */
    fun promptFor(
        messages: List<AgentMessage>,
        reply: AgentMessage,
    ): List<PromptMessage> {
        val idx = messages.indexOfFirst { it.id == reply.id }
        // -1 (reply not found) and 0 (no earlier turns) both give an empty prompt.
        if (idx <= 0) return emptyList()
        // takeLast runs after filtering, so the 20-turn limit counts only kept turns. Role names
        // are lowercased, so ASSISTANT becomes "assistant".
        return messages.subList(0, idx)
            .filter { it.role != MessageRole.TOOL && it.content.isNotBlank() }
            .takeLast(MAX_PROMPT_TURNS)
            .map { PromptMessage(role = it.role.name.lowercase(), content = it.content) }
    }

    /**
     * Decode a scoped chat id into its provider id and bare chat id.
     * Scoped ids are `@<providerId>/<bareChatId>`; anything unscoped or
     * malformed yields a null provider and the id unchanged.
     */
    fun split(chatId: String): Pair<String?, String> {
        if (!chatId.startsWith("@")) return null to chatId
        // "@p/a/b" gives ("p", "a/b"), because only the first slash splits. "@p" has no slash and
        // so has no bare part.
        val providerId = chatId.substringAfter('@').substringBefore('/')
        val bare = chatId.substringAfter('/', "")
        // "@/x" and "@p/" both fall back to a null provider with the id unchanged.
        return if (providerId.isEmpty() || bare.isEmpty()) {
            null to chatId
        } else {
            providerId to bare
        }
    }
}
