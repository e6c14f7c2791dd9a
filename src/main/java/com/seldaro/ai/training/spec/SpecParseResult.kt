package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonElement

/**
 * The outcome of reading spec text: the parsed [element] (null when the text could not be parsed)
 * and every issue found while reading it.
 */
data class SpecParseResult(
    val element: JsonElement?,
    val issues: List<SpecIssue>,
) {
    /**
     * Any issue at all, warnings included, makes this false.
     */
    val ok: Boolean get() = element != null && issues.isEmpty()
}
