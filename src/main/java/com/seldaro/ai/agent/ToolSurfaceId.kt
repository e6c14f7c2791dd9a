package com.seldaro.ai.agent

/** Every place the app dispatches a tool call. */
enum class ToolSurfaceId {
    /**
     * Each value picks a default policy through ToolGovernancePolicy.forSurface.
     */
    IN_APP, MCP_HTTP, MCP_STDIO, TASK, LOCAL_API, HEADLESS, CLI, MOBILE_DEEPLINK
}
