package com.seldaro.ai.agent

import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator

/**
 * Tool-context budget: the token share of a model's context window that the
 * resolved tool set may occupy, plus the priority order of core tools.
 */
object ToolBudget {

    /** Share of the context window the resolved tool set may occupy, in percent. */
    const val PERCENT_OF_WINDOW = 6

    /** Core tools in priority order (earlier = higher priority). */
    val CORE_TOOL_ORDER: List<String> = listOf(
        "ground_task", "seldaro_context",
        "read_file", "search_code", "get_file", "list_files",
        "search_symbols", "get_symbol_context",
        "edit_file", "write_file", "run_command",
    )

    /**
     * Rank is the list index, so reordering CORE_TOOL_ORDER changes priority.
     */
    private val coreRank: Map<String, Int> =
        CORE_TOOL_ORDER.withIndex().associate { (i, n) -> n to i }

    /** Context-window tokens for [modelId]; blank or unknown ⇒ 200K default. */
    fun windowTokensFor(modelId: String?): Int =
        if (modelId.isNullOrBlank()) 200_000
        else ModelRegistry.get(modelId)?.contextWindowTokens ?: 200_000

    /** COMPACT for small (<8K) windows, else FULL. */
    fun profileForWindow(windowTokens: Int): ToolProfile =
        if (windowTokens in 1..7_999) ToolProfile.COMPACT else ToolProfile.FULL

    /** Convenience: the profile for [modelId]. */
    fun profileForModel(modelId: String?): ToolProfile = profileForWindow(windowTokensFor(modelId))

    /** ≈6%-of-window token cap for the resolved tool set (≥1). */
    fun maxToolTokensForWindow(windowTokens: Int): Int {
        // A zero or negative window falls back to 200K rather than yielding a zero cap.
        val w = if (windowTokens > 0) windowTokens else 200_000
        // Widened to Long before multiplying; 200_000 gives 12_000, 1_000 gives 60, and 10 gives
        // 0, raised to 1.
        return (w.toLong() * PERCENT_OF_WINDOW / 100L).toInt().coerceAtLeast(1)
    }

    /**
     * Unknown or blank model ids get the 200K default, so the cap is 12_000.
     */
    fun maxToolTokensForModel(modelId: String?): Int = maxToolTokensForWindow(windowTokensFor(modelId))

    /** Estimated tokens for one tool = name + description + input schema. */
    fun estimateTokens(tool: CanonicalTool): Int =
        TokenEstimator.estimate(tool.name + "\n" + tool.description + "\n" + tool.inputSchema)

    /** Rank of [name] in the core set (lower = higher priority); non-core = MAX. */
    internal fun rankOf(name: String): Int = coreRank[name] ?: Int.MAX_VALUE
    /**
     * True only for names listed in CORE_TOOL_ORDER.
     */
    internal fun isCore(name: String): Boolean = coreRank.containsKey(name)
}
