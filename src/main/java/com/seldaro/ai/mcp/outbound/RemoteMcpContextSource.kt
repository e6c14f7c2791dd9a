package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource
import com.seldaro.ai.mcp.ContextSource

/**
 * [ContextSource] that seeds the visible prompts and resources held in the [McpContextCache] of remote MCP servers.
 * It only reads the cache.
 */
class RemoteMcpContextSource(private val cache: McpContextCache) : ContextSource {
    override val id: String = ID
    override val priority: Int = PRIORITY

    /**
     * Each call reads the cache again, so the result follows whatever the cache marks visible at
     * that moment.
     */
    override fun seedResources(): List<ContextResource> = cache.visibleResources()

    override fun seedPrompts(): List<ContextPrompt> = cache.visiblePrompts()

    companion object {
        const val ID = "mcp-remote-context"

        const val PRIORITY = 10
    }
}
