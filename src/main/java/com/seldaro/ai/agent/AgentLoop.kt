package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatMessage

/** A fenced code block; optional language tag then a newline is consumed. */
private val TOOL_CALL_FENCE_REGEX =
    Regex("```[ \\t]*[A-Za-z0-9_+-]*[ \\t]*\\r?\\n?([\\s\\S]*?)```")

/** User-facing notice shown when a model wrote a tool call as text instead of running it. */
fun toolIncapabilityNotice(leakedTool: String): String =
    "\u26a0 This model described a tool call (\"$leakedTool\") as text instead of running it \u2014 it may not support tool use. Switch to a tool-capable model for tasks that read or edit files."

/**
 * Pull the model's JSON tool-call text out of a raw response.
 * Fenced-block-first: the first balanced span inside the first ```-framed
 * block wins. If there is no fenced block, or it holds no balanced span,
 * the balanced-bracket scan runs over the raw text. Returns `null` when no
 * `[`/`{` is present or no balanced span ever closes.
 */
fun extractToolCallJson(text: String): String? =
    TOOL_CALL_FENCE_REGEX.find(text)?.groupValues?.get(1)?.let(::firstBalancedJsonSpan)
        ?: firstBalancedJsonSpan(text)

/**
 * Every balanced JSON span of a raw response, in order. Spans inside the
 * first fenced block win if there are any; otherwise the whole text is scanned.
 */
fun extractAllToolCallJson(text: String): List<String> =
    TOOL_CALL_FENCE_REGEX.find(text)?.groupValues?.get(1)?.let(::allBalancedJsonSpans)?.takeIf { it.isNotEmpty() }
        ?: allBalancedJsonSpans(text)

/** First start char (`[`/`{`), then its balanced close; null if never balanced. */
private fun firstBalancedJsonSpan(text: String): String? {
    // Only the first opener is tried; if it never closes the result is null even when a later span
    // would balance.
    val span = balancedJsonSpanFrom(text, 0) ?: return null
    return text.substring(span.first, span.second)
}

/**
 * Bracket-counting scan from the first `[`/`{` at-or-after [from]: returns
 * the (start, endExclusive) of the span (depth back to 0), honoring string
 * literals and backslash-escapes so braces inside JSON strings don't
 * unbalance it. Returns null if no opener or the first span never closes.
 */
private fun balancedJsonSpanFrom(text: String, from: Int): Pair<Int, Int>? {
    var start = from
    while (start < text.length && text[start] != '[' && text[start] != '{') start++
    if (start >= text.length) return null
    val open = text[start]
    val close = if (open == '{') '}' else ']'
    var depth = 0
    var inString = false
    var escaped = false
    for (i in start until text.length) {
        val c = text[i]
        when {
            inString -> when {
                // The character after a backslash is consumed, so `\"` does not end the string.
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            // A quote outside a string starts one, so brackets inside string values never change
            // the depth.
            c == '"' -> inString = true
            // Only the opener's own bracket kind is counted and the other kind is ignored, so in
            // `{"a":[1}` the `}` still closes the span.
            c == open -> depth++
            c == close -> {
                depth--
                if (depth == 0) return start to i + 1
            }
        }
    }
    return null
}

/**
 * Every balanced JSON array/object span, in order. Balancing only:
 * content validation is the caller's job.
 */
private fun allBalancedJsonSpans(text: String): List<String> {
    val spans = mutableListOf<String>()
    var from = 0
    while (from < text.length) {
        // An opener that never closes stops the whole scan, so later spans are lost: `{a} [1 {b}`
        // yields only `{a}`.
        val span = balancedJsonSpanFrom(text, from) ?: break
        spans += text.substring(span.first, span.second)
        // Resuming after the span's end means spans nested inside it are never reported on their
        // own.
        from = span.second
    }
    return spans
}

/**
 * Adjust a proposed context-split index so the kept suffix `history[split..]` never begins
 * with a [ChatMessage.Tool] message (whose paired assistant tool-call would be in the dropped
 * prefix `history[0..split)`). Returns the split nudged EARLIER past the run of tool messages,
 * or — if that reaches the start — LATER past the whole tool burst.
 */
fun safeTrimSplit(history: List<ChatMessage>, desired: Int): Int {
    val size = history.size
    if (size <= 1) return desired.coerceIn(0, size)
    // Clamped to 1..size-1 so that both the dropped prefix and the kept suffix start out
    // non-empty.
    val d = desired.coerceIn(1, size - 1)
    var s = d
    // Walk back over tool results. Example: [User, Assistant, Tool, Tool, User] with desired 3
    // returns 1, keeping the assistant with its results.
    while (s in 1 until size && history[s] is ChatMessage.Tool) s--
    if (s >= 1) return s
    s = d
    // Reached only when every message from index 1 to d is a tool result; the split then moves
    // past the burst and may equal size, keeping nothing.
    while (s < size && history[s] is ChatMessage.Tool) s++
    return s.coerceAtMost(size)
}

/** Tools whose results are actual fetched content, so the answer IS grounded. */
val WEB_PROVENANCE_TOOLS = setOf("deep_research", "web_search", "page_fetch")

/**
 * A line-anchored "Sources" heading. Heading lines only — NOT inline
 * prose ("according to sources:"). Markdown heading marks (`#`), bold
 * wrappers (`**`, `__`), blockquote markers and leading indentation are
 * tolerated around the word. A heading followed by more text on the same
 * line (`**Sources:** First …`) does not match.
 */
private val MODEL_SOURCES_HEADING_REGEX =
    Regex("""(?im)^[ \t>]*(?:#{1,6}\s*)?(?:\*\*|__)?\s*sources\s*:?\s*(?:\*\*|__)?\s*$""")

/** A URL anywhere in text — the marker of a fabricated citation section. */
private val CITATION_URL_REGEX = Regex("""https?://""", RegexOption.IGNORE_CASE)

/**
 * Strips a model-written "Sources" section that cites URLs when no fetched
 * content grounded the answer: those citations cannot be verified, so the
 * URL lines are removed and a note marks the answer as general knowledge.
 *
 * @param answer The final natural-language answer.
 * @param groundedByWebTool True when this run fetched web/page/research
 *   content; when true the answer is returned unchanged.
 */
fun stripUnverifiedSources(answer: String, groundedByWebTool: Boolean): String {
    if (groundedByWebTool) return answer
    // Only the first heading counts, and everything from it to the end of the answer is treated as
    // the sources block.
    val heading = MODEL_SOURCES_HEADING_REGEX.find(answer) ?: return answer
    val sourcesBlock = answer.substring(heading.range.first)
    if (!CITATION_URL_REGEX.containsMatchIn(sourcesBlock)) return answer
    var head = answer.substring(0, heading.range.first).trimEnd()
    // Keep the block's non-URL lines (heading included) when any line after
    // the heading still carries text.
    val sourcesLines = sourcesBlock.lines().filter { !CITATION_URL_REGEX.containsMatchIn(it) }
    // The block's first line is skipped here, so a heading with only URL lines beneath it drops
    // the whole block.
    val kept = sourcesLines.drop(1).filter { it.isNotBlank() }
    if (kept.isNotEmpty()) {
        val block = sourcesLines.joinToString("\n").trimEnd()
        head = if (head.isEmpty()) block else "$head\n\n$block"
    }
    // An answer that was nothing but the cited block is returned unchanged rather than replaced by
    // the bare note.
    if (head.isEmpty()) return answer
    return head +
        "\n\n_Answered from general knowledge — not verified against live sources._"
}


/**
 * Ids of tool calls declared by assistant messages in [history] that no
 * [ChatMessage.Tool] message answers, in declaration order.
 */
fun unansweredToolUseIds(history: List<ChatMessage>): Set<String> {
    // Insertion order survives the set difference; null ids are skipped, and answers for
    // undeclared ids have no effect.
    val declared = linkedSetOf<String>()
    val answered = hashSetOf<String>()
    for (message in history) {
        when (message) {
            is ChatMessage.Assistant -> message.toolCalls?.forEach { call -> call.id?.let(declared::add) }
            is ChatMessage.Tool -> message.toolCallId?.let(answered::add)
            else -> Unit
        }
    }
    return declared - answered
}
