package com.seldaro.ai.viewmodel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Guess a JSONL dataset's format template from the first line's keys. A guess only.
 */
object DatasetFormatGuess {

    private val lenient = Json { ignoreUnknownKeys = true }

    /**
     * Guess from the head of a file — the first non-blank line only.
     * Null when the line doesn't parse to a JSON object or no rule matches.
     */
    fun fromFirstLine(head: String): String? {
        // Leading blank lines are skipped, and an all-blank head gives null.
        val first = head.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?: return null
        // Malformed JSON, or a top-level array or scalar, gives null instead of throwing.
        val obj = runCatching { lenient.parseToJsonElement(first) }.getOrNull()
            as? JsonObject ?: return null
        return fromKeys(obj.keys)
    }

    /**
     * Map a set of top-level JSON keys to a template id.
     * Order matters (`messages` wins over `text`, `chosen`+`rejected` over a stray `prompt`).
     */
    fun fromKeys(keys: Set<String>): String? = when {
        "messages" in keys -> "chat"
        "chosen" in keys && "rejected" in keys -> "preference"
        "label" in keys && "completion" in keys -> "unpaired_preference"
        "prompt" in keys && "completion" in keys -> "prompt_completion"
        "instruction" in keys && "output" in keys -> "alpaca"
        "text" in keys -> "text"
        else -> null
    }
}
