package com.seldaro.ai.mcp

/**
 * Pure, platform-free packaging of a conversation into a portable handoff summary. Data in,
 * markdown out — no I/O.
 *
 * [Packed.summary] is self-contained — Goal, files touched, where-it-left-off, and as many
 * recent turns as the budget allows; the oldest turns drop first.
 */
public object HandoffPackager {

    /** Whose handoff this is — the Seldaro AI chat itself, not an external MCP client. */
    public const val SELF_CLIENT: String = "seldaro-ai"

    /** Default whole-summary budget (characters). */
    public const val DEFAULT_MAX_CHARS: Int = 6_000

    /** Floor on the budget so a tiny request can't strip the summary bare. */
    private const val MIN_MAX_CHARS: Int = 800

    private const val MAX_FILES: Int = 20
    private const val MAX_GOAL_CHARS: Int = 600
    private const val MAX_TURN_CHARS: Int = 900
    private const val ELLIPSIS: String = "\u2026" // … single-char ellipsis
    private const val TRANSCRIPT_HEADER: String = "## Recent turns\n\n"

    /**
     * Tool-argument keys whose string values are filesystem/workspace paths; file references are
     * extracted by this key allowlist instead of a free scan of the values.
     */
    private val FILE_ARG_KEYS: Set<String> = setOf(
        "path", "file", "file_path", "filepath", "relative_path", "target", "directory",
    )

    /** Who spoke. [ASSISTANT] covers the model's text output. */
    public enum class Role { USER, ASSISTANT }

    /** One conversation turn as the caller knows it. */
    public data class Turn(
        val role: Role,
        val text: String,
        /** File paths this turn touched. */
        val files: List<String> = emptyList(),
    )

    public data class Packed(
        val summary: String,
        val files: List<String>,
        val turnsIncluded: Int,
        val turnsDropped: Int,
    )

    /**
     * Pack a conversation into a handoff summary.
     *
     * @param title the conversation title.
     * @param workspacePath the scoped workspace, or null when none.
     * @param model the model the session ran on.
     * @param turns chronological turns (oldest first). Empty input is a legal (if vacuous) packet.
     * @param maxChars whole-summary budget; clamped to [MIN_MAX_CHARS].
     */
    public fun pack(
        title: String,
        workspacePath: String?,
        model: String,
        turns: List<Turn>,
        maxChars: Int = DEFAULT_MAX_CHARS,
    ): Packed {
        val cap = maxChars.coerceAtLeast(MIN_MAX_CHARS)
        /**
         * Paths are trimmed before deduplication so that "a.kt" and " a.kt" count once; the limit
         * keeps the first 20 distinct paths in chronological order.
         */
        val files = turns.asSequence()
            .flatMap { it.files.asSequence() }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_FILES)
            .toList()

        /**
         * Blank turns are left out of the goal, the left-off section and the transcript, and are
         * not counted as dropped, but their file paths are still collected above.
         */
        val meaningful = turns.filter { it.text.isNotBlank() }
        val goal = meaningful.firstOrNull { it.role == Role.USER }
            ?.text?.trim()?.let { clip(it, MAX_GOAL_CHARS) }
        /**
         * This text can also appear again in the transcript.
         */
        val lastAssistant = meaningful.lastOrNull { it.role == Role.ASSISTANT }
            ?.text?.trim()?.let { clip(it, MAX_TURN_CHARS) }

        val head = buildString {
            appendLine("# Handoff — $title")
            workspacePath?.takeIf { it.isNotBlank() }?.let { appendLine("Workspace: `$it`") }
            appendLine("Started on: $model")
            appendLine()
            appendLine("## Goal")
            appendLine(goal ?: "_The conversation has no user turn yet._")
            if (files.isNotEmpty()) {
                appendLine()
                appendLine("## Files this conversation touched")
                files.forEach { appendLine("- `$it`") }
            }
            if (lastAssistant != null) {
                appendLine()
                appendLine("## Where it left off")
                appendLine(lastAssistant)
            }
        }

        // The transcript is filled newest-first so the most recent context is the last thing to
        // drop, then emitted oldest-first (chronological) for the resuming model.
        val remaining = cap - head.length - 1 - TRANSCRIPT_HEADER.length
        val kept = ArrayDeque<Turn>()
        if (remaining > 0) {
            var used = 0
            for ((index, turn) in meaningful.asReversed().withIndex()) {
                val entry = renderTurn(turn)
                val older = meaningful.size - index - 1
                val notice = if (older > 0) omissionNotice(older).length + 2 else 0
                // The loop stops at the first turn that does not fit instead of skipping it, so
                // the kept turns are always an unbroken run of the newest ones and no smaller,
                // older turn can fill the gap.
                if (used + entry.length + notice <= remaining) {
                    // Adding to the front while walking newest-first leaves the deque in
                    // oldest-first order.
                    kept.addFirst(turn)
                    used += entry.length
                } else {
                    break
                }
            }
        }
        val dropped = meaningful.size - kept.size

        val summary = buildString {
            append(head)
            // This notice is still written when no turn was kept at all.
            if (dropped > 0) {
                appendLine()
                appendLine(omissionNotice(dropped))
            }
            if (kept.isNotEmpty()) {
                append("\n")
                append(TRANSCRIPT_HEADER)
                kept.forEach { append(renderTurn(it)) }
            }
        }.trimEnd()

        /**
         * turnsIncluded plus turnsDropped always equals the number of non-blank turns.
         */
        return Packed(summary = summary, files = files, turnsIncluded = kept.size, turnsDropped = dropped)
    }

    /**
     * The "resume prompt": a ready-to-paste instruction for a *different* client. The summary
     * itself is always included verbatim; the instruction additionally offers the
     * `handoff_claim` path for clients that are MCP-connected.
     */
    public fun resumePrompt(packed: Packed, handoffId: String, uri: String): String = buildString {
        appendLine("You are picking up a coding conversation that started in Seldaro AI. Continue from the context below.")
        appendLine()
        appendLine(packed.summary)
        appendLine()
        appendLine("---")
        appendLine(
            "If you are connected to Seldaro's MCP server on this machine, call `handoff_claim` with id " +
                "`$handoffId` for the authoritative copy (valid ~15 minutes). Otherwise the context above is complete on its own.",
        )
        appendLine("Handoff URI: $uri")
    }.trimEnd()

    /**
     * File paths referenced by a tool call's arguments. Matches by key (see [FILE_ARG_KEYS]), so
     * only string arguments whose key names a path are taken.
     */
    public fun filePathsIn(arguments: Map<String, String>): List<String> = arguments.asSequence()
        .filter { FILE_ARG_KEYS.contains(it.key.lowercase()) }
        .map { it.value.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .toList()

    private fun omissionNotice(dropped: Int): String =
        "_$dropped earlier turn(s) omitted for length — this transcript is partial._"

    private fun renderTurn(turn: Turn): String {
        val who = if (turn.role == Role.USER) "user" else "assistant"
        return "**$who:** ${clip(turn.text.trim(), MAX_TURN_CHARS)}\n\n"
    }

    /**
     * The cut keeps the result exactly max chars long, for example a 700-char goal with max 600
     * becomes 599 chars plus the ellipsis.
     */
    private fun clip(s: String, max: Int): String =
        if (s.length <= max) s else s.take(max - 1) + ELLIPSIS
}
