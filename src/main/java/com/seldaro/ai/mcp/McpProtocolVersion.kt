package com.seldaro.ai.mcp

/**
 * An MCP wire-protocol version. The enum is iterable and `label` /
 * `description` are presentation hints for pickers.
 */
enum class McpProtocolVersion(
    /** ISO-style wire version, e.g. `"2025-03-26"` or `"2026-07-28-rc"`. */
    val wire: String,

    /** Short user-facing label for pickers. */
    val label: String,

    /** Long descriptive string for picker subtitles / tooltips. */
    val description: String,
) {
    /** Older stable. Broadest compatibility. */
    STABLE_2024_11(
        wire = "2024-11-05",
        label = "Stable (2024-11)",
        description = "Legacy MCP spec — broadest compatibility with older clients.",
    ),

    /** Current production spec; this is the default. */
    STABLE_2025_03(
        wire = "2025-03-26",
        label = "Stable (2025-03)",
        description = "Current production spec. Default for Seldaro AI.",
    ),

    /**
     * Release Candidate (2026-07). Adds stateless RPC, Tasks and
     * push notifications.
     */
    RC_2026_07(
        wire = "2026-07-28-rc",
        label = "Release Candidate (2026-07)",
        description = "Stateless RPC + Tasks + push notifications. Experimental — may break clients that haven't yet adopted the RC.",
    );

    /**
     * Persisted values are matched against the enum constant `name`, exactly and case-sensitively,
     * never against `wire`, so storage must write `name`. Null, empty or unmatched input returns
     * DEFAULT instead of throwing as `valueOf` would; for example, `"2025-03-26"` or
     * `"stable_2024_11"` both resolve to STABLE_2025_03.
     */
    companion object {
        /** Version used when none has been picked. */
        val DEFAULT: McpProtocolVersion = STABLE_2025_03

        /** Resolve a persisted enum name to a value, falling back to [DEFAULT]. */
        fun fromPersisted(raw: String?): McpProtocolVersion =
            entries.firstOrNull { it.name == raw } ?: DEFAULT
    }
}
