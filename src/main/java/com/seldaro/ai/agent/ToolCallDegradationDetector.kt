package com.seldaro.ai.agent

/**
 * Detects the degraded tool-use mode where a model NARRATES a tool invocation in
 * assistant text (e.g. `seldaro_context({"goal": "..."})`, a fenced block) instead
 * of emitting structured tool calls.
 */
object ToolCallDegradationDetector {
    /** Shortest tool name considered. */
    private const val MIN_NAME_LEN = 3

    /**
     * The registered tool name leaked into assistant text as a narrated call, or null
     * when none is found. Only inspects [assistantText] and never mutates state.
     */
    fun leakedToolCall(assistantText: String, knownToolNames: Collection<String>): String? {
        // Blank text can never match, so no regexes are built.
        if (assistantText.isBlank()) return null
        for (raw in knownToolNames) {
            val name = raw.trim()
            // Names shorter than MIN_NAME_LEN after trimming are never reported.
            if (name.length < MIN_NAME_LEN) continue
            // Escaped so regex metacharacters in a tool name match literally.
            val q = Regex.escape(name)
            // Three narrated forms are checked: call syntax `name(`, a quoted JSON key naming the
            // tool, or a code fence opening with the name.
            val narrated = Regex("\\b$q\\s*\\(").containsMatchIn(assistantText)
                || Regex("\"(?:name|tool|tool_name|function)\"\\s*:\\s*\"$q\"").containsMatchIn(assistantText)
                || Regex("```[a-zA-Z0-9_]*[ \\t]*\\n?[ \\t]*$q\\b").containsMatchIn(assistantText)
            // The first match in knownToolNames order wins, returned trimmed.
            if (narrated) return name
        }
        return null
    }

    /**
     * The leaked tool name when there are ZERO structured tool calls, else null.
     */
    fun diagnose(structuredToolCallCount: Int, assistantText: String, knownToolNames: Collection<String>): String? {
        // Any structured call means tool use is working, so the text is not inspected.
        if (structuredToolCallCount > 0) return null
        return leakedToolCall(assistantText, knownToolNames)
    }
}
