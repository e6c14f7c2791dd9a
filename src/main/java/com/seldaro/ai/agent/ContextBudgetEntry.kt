package com.seldaro.ai.agent

import com.seldaro.ai.model.MessageRole

/**
 * One entry in the context budget breakdown ([ContextBudgetSnapshot]).
 *
 * Corresponds to either a message in the live conversation, the system
 * prompt header, or a retrieved chunk carried by a tool result.
 *
 * @property refId stable id — `messageId` for messages and retrieved
 *   chunks, and a synthetic id for the system prompt entry. Used by the
 *   pin/drop wiring.
 */
data class ContextBudgetEntry(
    val refId: String,
    val section: ContextBudgetSection,
    val role: MessageRole,
    val title: String,
    val preview: String,
    val tokens: Int,
    val pinned: Boolean = false,
    val dropped: Boolean = false,
    /** When [section] is RETRIEVED_CHUNK this carries the source taken
     *  from the first line of the tool result. */
    val source: String? = null
)
