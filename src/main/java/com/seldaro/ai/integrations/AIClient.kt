package com.seldaro.ai.integrations

import com.seldaro.ai.mcp.McpClientId
import com.seldaro.ai.mcp.McpClientProfile
import com.seldaro.ai.mcp.McpClientProfiles

/**
 * An AI client the Integrations screen can show, linked to the matching
 * [McpClientId] of the MCP config generator.
 */
sealed class AIClient(val id: String, val displayName: String, val mcpClientId: McpClientId) {
    /** The MCP client profile whose id matches [mcpClientId], or null if there is none. */
    fun profile(): McpClientProfile? = McpClientProfiles.all.firstOrNull { it.id == mcpClientId }

    data object ClaudeDesktop : AIClient("claude-desktop", "Claude Desktop", McpClientId.CLAUDE_DESKTOP)
    data object Cursor : AIClient("cursor", "Cursor", McpClientId.CURSOR)
    /**
     * Maps to the Cline MCP id, so profile() for this client returns the Cline profile.
     */
    data object VSCode : AIClient("vscode", "VS Code (Copilot / Cline)", McpClientId.CLINE)
    data object Zed : AIClient("zed", "Zed", McpClientId.ZED)
    data object Windsurf : AIClient("windsurf", "Windsurf", McpClientId.WINDSURF)

    companion object {
        /**
         * A new client object must also be listed here, because sealed subclasses are not
         * collected automatically.
         */
        val all: List<AIClient> by lazy { listOf(ClaudeDesktop, Cursor, VSCode, Zed, Windsurf) }
    }
}
