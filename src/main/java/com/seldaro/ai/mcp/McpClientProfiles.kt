/*
 * Describes each MCP-aware client this app can connect to: a fixed table of profiles, each with an
 * id, a display name, a transport, a config file path per OS, a merge strategy and a hint telling
 * the user how to reload the client. Callers read the whole table from all, or call forCurrentOs
 * to get only the clients with a config path for the host. That method asks currentOs for the host
 * and uses the answer as the key into each profile's path map, so the table and that function must
 * use the same OsId values.
 */
package com.seldaro.ai.mcp

/**
 * Canonical client profile table. Adding a new MCP-aware IDE = one entry
 * here.
 *
 * Per-OS path resolution uses the [OsId] set on the running platform.
 */
object McpClientProfiles {

    /** JSON object key for the Seldaro AI server entry. */
    const val ENTRY_KEY: String = "seldaro-ai"

    /**
     * Entries keep their declaration order, and forCurrentOs keeps that order after filtering.
     * Each entry uses its own McpMergeStrategy value. Claude Code and Cursor use HTTP, while the
     * other five use STDIO. The paths are plain strings that still hold the ~ and %VAR% tokens, so
     * nothing here expands them. Zed maps WINDOWS to null on purpose, and forCurrentOs treats that
     * the same as a missing key.
     */
    val all: List<McpClientProfile> = listOf(
        McpClientProfile(
            id = McpClientId.CLAUDE_DESKTOP,
            displayName = "Claude Desktop",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS   to "~/Library/Application Support/Claude/claude_desktop_config.json",
                OsId.WINDOWS to "%APPDATA%/Claude/claude_desktop_config.json",
                OsId.LINUX   to "~/.config/Claude/claude_desktop_config.json",
            ),
            mergeStrategy = McpMergeStrategy.CLAUDE_DESKTOP_SHAPE,
            restartHint = "Quit and reopen Claude Desktop. The Seldaro AI tools appear under the wrench icon.",
        ),
        McpClientProfile(
            id = McpClientId.CLAUDE_CODE,
            displayName = "Claude Code",
            transport = McpTransport.HTTP,
            configPathByOs = mapOf(
                OsId.MACOS   to "~/.claude.json",
                OsId.WINDOWS to "%USERPROFILE%/.claude.json",
                OsId.LINUX   to "~/.claude.json",
            ),
            mergeStrategy = McpMergeStrategy.CLAUDE_CODE_SHAPE,
            restartHint = "Restart Claude Code (or run `claude /mcp` in any session) to load the server.",
        ),
        McpClientProfile(
            id = McpClientId.CURSOR,
            displayName = "Cursor",
            transport = McpTransport.HTTP,
            configPathByOs = mapOf(
                OsId.MACOS   to "~/.cursor/mcp.json",
                OsId.WINDOWS to "%USERPROFILE%/.cursor/mcp.json",
                OsId.LINUX   to "~/.cursor/mcp.json",
            ),
            mergeStrategy = McpMergeStrategy.CURSOR_SHAPE,
            restartHint = "Open Cursor → Settings → MCP. Seldaro AI should appear.",
        ),
        McpClientProfile(
            id = McpClientId.ZED,
            displayName = "Zed",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS   to "~/.config/zed/settings.json",
                OsId.LINUX   to "~/.config/zed/settings.json",
                OsId.WINDOWS to null,
            ),
            mergeStrategy = McpMergeStrategy.ZED_SHAPE,
            restartHint = "Reload Zed (cmd+shift+p → 'reload window').",
        ),
        McpClientProfile(
            id = McpClientId.CONTINUE_DEV,
            displayName = "Continue.dev",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS   to "~/.continue/config.json",
                OsId.WINDOWS to "%USERPROFILE%/.continue/config.json",
                OsId.LINUX   to "~/.continue/config.json",
            ),
            mergeStrategy = McpMergeStrategy.CONTINUE_SHAPE,
            restartHint = "Reload your editor (VS Code / JetBrains).",
        ),
        McpClientProfile(
            id = McpClientId.WINDSURF,
            displayName = "Windsurf",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS   to "~/.codeium/windsurf/mcp_config.json",
                OsId.WINDOWS to "%USERPROFILE%/.codeium/windsurf/mcp_config.json",
                OsId.LINUX   to "~/.codeium/windsurf/mcp_config.json",
            ),
            mergeStrategy = McpMergeStrategy.WINDSURF_SHAPE,
            restartHint = "Reload Windsurf.",
        ),
        McpClientProfile(
            id = McpClientId.CLINE,
            displayName = "Cline",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS   to "~/Library/Application Support/Code/User/globalStorage/" +
                                "saoudrizwan.claude-dev/settings/cline_mcp_settings.json",
                OsId.WINDOWS to "%APPDATA%/Code/User/globalStorage/" +
                                "saoudrizwan.claude-dev/settings/cline_mcp_settings.json",
                OsId.LINUX   to "~/.config/Code/User/globalStorage/" +
                                "saoudrizwan.claude-dev/settings/cline_mcp_settings.json",
            ),
            mergeStrategy = McpMergeStrategy.CLINE_SHAPE,
            restartHint = "Reload VS Code (cmd+shift+p → 'reload window').",
        ),
    )

    /** Same as [all] filtered to the host OS. */
    fun forCurrentOs(): List<McpClientProfile> {
        // The host is read again on every call and is not cached, so each call reflects whatever
        // currentOs returns at that moment.
        val os = currentOs()
        // A profile stays only if its map has a non-null path for this OS. For example, on WINDOWS
        // Zed's explicit null drops Zed and six profiles remain. An OS with no key in any map,
        // such as OTHER, gets null from every lookup and returns an empty list.
        return all.filter { it.configPathByOs[os] != null }
    }
}
