package com.seldaro.ai.mcp

import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolSurfaceId
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Until adopt is called, the caller is an anonymous MCP_HTTP principal with no clientId.
 */
class McpCallerIdentity {

    private data class Identity(
        val surface: ToolSurfaceId,
        val principal: Principal,
        val clientId: String?,
    )

    /**
     * Kept as one value so adopt swaps surface, principal and clientId together; separate getter
     * reads can still straddle a concurrent adopt.
     */
    private val state = MutableStateFlow(
        Identity(
            surface = ToolSurfaceId.MCP_HTTP,
            principal = Principal.anonymous(ToolSurfaceId.MCP_HTTP),
            clientId = null,
        ),
    )

    val surface: ToolSurfaceId get() = state.value.surface
    val principal: Principal get() = state.value.principal
    val clientId: String? get() = state.value.clientId

    /**
     * The context scope the host's semantic store should be keyed under
     * for this caller. [ToolSurfaceId.MCP_STDIO] callers are keyed per-
     * [clientId]. Every other transport shares [ContextStoreKey.Local].
     */
    fun contextStoreKey(): ContextStoreKey = when (surface) {
        ToolSurfaceId.MCP_STDIO -> ContextStoreKey.forClient(clientId)
        else -> ContextStoreKey.Local
    }

    fun adopt(surface: ToolSurfaceId, principal: Principal, clientId: String? = null) {
        state.value = Identity(surface, principal, clientId)
    }
}
