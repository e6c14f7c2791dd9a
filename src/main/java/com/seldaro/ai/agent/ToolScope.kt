package com.seldaro.ai.agent

import com.seldaro.ai.platform.globToRegex
import kotlinx.serialization.Serializable

/**
 * Least-privilege scope a delegated (worker) tool call runs under. Immutable construction
 * values. It only *narrows* the authority the enclosing/hosting surface already granted.
 */
@Serializable
data class ToolScope(
    /**
     * Allowed tool names. `null` = no tool allowlist at this level (every tool passes,
     * apart from the exec check).
     */
    val allowedTools: List<String>? = null,
    /** Writable path globs. `null` = no path restriction; an empty list allows no writes. */
    val writePathGlobs: List<String>? = null,
    /** Allow exec/shell tools. Default false — needs explicit grant. */
    val allowExec: Boolean = false,
) {
    /**
     * The exec check runs before the allowlist, so listing "run_command" in allowedTools still
     * denies it unless allowExec is true.
     */
    fun allowsTool(name: String): Boolean {
        if (!allowExec && name in EXEC_TOOL_NAMES) return false
        return allowedTools?.contains(name) ?: true
    }

    fun allowsWritePath(path: String): Boolean {
        val globs = writePathGlobs ?: return true
        // Null means no write restriction, but an empty list denies every path.
        if (globs.isEmpty()) return false
        return globs.any { globToRegex(it).matches(path) }
    }

    companion object {
        val EXEC_TOOL_NAMES = setOf("run_command", "shell")

        /**
         * move_file lists both source and destination, so each of its path arguments is checked.
         */
        val WRITE_TOOL_PATH_ARGS: Map<String, List<String>> = mapOf(
            "write_file" to listOf("path"),
            "edit_file" to listOf("path"),
            "create_file" to listOf("path"),
            "append_to_file" to listOf("path"),
            "move_file" to listOf("source", "destination"),
        )
    }
}
