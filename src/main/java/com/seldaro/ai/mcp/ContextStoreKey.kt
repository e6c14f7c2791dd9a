package com.seldaro.ai.mcp

/**
 * Identity for the per-conversation/client [ContextStore]s held by a
 * [ContextStoreRegistry].
 *
 * Sessions split into three scopes:
 *  • [Local] — the single default store, used when no id is supplied.
 *  • [Conversation] — keyed by a conversation id.
 *  • [Client] — keyed by a client id.
 */
sealed interface ContextStoreKey {
    /**
     * Registry map key. The prefixes keep a conversation and a client with the same raw id apart,
     * e.g. "conversation:a" vs "client:a".
     */
    val id: String

    data object Local : ContextStoreKey {
        override val id: String = "local"
    }

    data class Conversation(val conversationId: String) : ContextStoreKey {
        override val id: String = "conversation:$conversationId"
    }

    data class Client(val clientId: String) : ContextStoreKey {
        override val id: String = "client:$clientId"
    }

    /**
     * Null, empty or whitespace-only ids all fall back to Local, so such callers share one store.
     */
    companion object {
        /** A [Client] key for a non-blank [clientId], otherwise the shared [Local] store. */
        fun forClient(clientId: String?): ContextStoreKey =
            if (!clientId.isNullOrBlank()) Client(clientId) else Local

        /**
         * A [Conversation] key for a non-blank [conversationId], otherwise the
         * shared [Local] store.
         */
        fun forConversation(conversationId: String?): ContextStoreKey =
            if (!conversationId.isNullOrBlank()) Conversation(conversationId) else Local
    }
}
