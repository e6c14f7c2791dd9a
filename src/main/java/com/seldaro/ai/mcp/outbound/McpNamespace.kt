package com.seldaro.ai.mcp.outbound

/**
 * Validates and derives the namespaces of MCP servers.
 */
object McpNamespace {

    val PATTERN = Regex("")

    fun isValid(namespace: String) = namespace.matches(PATTERN)

    /**
     * Derive a namespace from a command name or a URL's authority, or null if
     * nothing usable survives.
     */
    fun sanitize(raw: String): String? {
        // `/usr/local/bin/github-mcp` names a server, not a filesystem.
        val base = raw.substringAfterLast('/').ifBlank { raw }
        val clean = base.lowercase()
            .map { c -> if (c in 'a'..'z' || c in '0'..'9') c else '-' }
            .joinToString("")
            .trim('-')
            .take(24)
            .trimEnd('-')
        return clean.takeIf { it.matches(PATTERN) }
    }
}
