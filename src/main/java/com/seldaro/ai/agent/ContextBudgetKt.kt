@file:JvmName("ContextBudgetKt")

package com.seldaro.ai.agent

/*
 * Maintained by the agent so the UI can render a per-section / per-message
 * breakdown of the active context window. Updated whenever the conversation
 * mutates (a new message lands, a tool result arrives, or the user toggles
 * a section off).
 */

/** Tool names whose result payload is treated as a retrieved-chunk section. */
internal val RETRIEVAL_TOOL_NAMES = setOf(
    "search_code", "search_symbols", "search_definitions", "semantic_search",
    "search_context", "get_chunk", "get_context", "get_file", "get_file_structure",
    "get_symbol_context", "get_symbol_usages", "find_references", "get_call_graph",
    "analyze_impact", "seldaro_context", "ground_task", "recall_conversation"
)

/** Cap on a per-message preview snippet (chars). */
internal const val MESSAGE_PREVIEW_CHARS = 60

/** Cap on the system prompt preview (chars). Longer prompts get truncated
 *  in the preview but counted in full. */
internal const val SYSTEM_PROMPT_PREVIEW_CHARS = 80

/** Default model context window if the model registry can't resolve the id. */
const val DEFAULT_CONTEXT_LIMIT = 200_000

/** Ref id of the system prompt entry. */
const val SYSTEM_PROMPT_ID = "__context_budget_system_prompt__"
