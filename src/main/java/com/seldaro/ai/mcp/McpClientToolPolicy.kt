package com.seldaro.ai.mcp

interface McpClientToolPolicy {
    fun allows(toolName: String): Boolean

    // The default policy: allow everything.
    object Unrestricted : McpClientToolPolicy {
        override fun allows(toolName: String): Boolean = true
    }
}
