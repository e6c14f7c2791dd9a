package com.seldaro.ai.agent

import kotlinx.coroutines.flow.StateFlow

/**
 * Without a profile, visibleTo's default budget is Int.MAX_VALUE, so no token cap applies.
 */
interface ToolCatalog {
    val tools: StateFlow<List<CanonicalTool>>
    val version: StateFlow<Long>

    /** Tools visible for this surface/platform, optionally limited by profile and token budget. */
    fun visibleTo(
        surface: ToolSurfaceId,
        platform: PlatformId,
        profile: ToolProfile? = null,
        maxToolTokens: Int = if (profile != null) profile.defaultMaxToolTokens() else Int.MAX_VALUE,
    ): List<CanonicalTool>

    /**
     * Model-aware overload: derives [ToolProfile] + token budget from the model's
     * context window size, looked up via [modelId].
     */
    fun visibleToModel(
        surface: ToolSurfaceId,
        platform: PlatformId,
        modelId: String?,
    ): List<CanonicalTool> {
        val windowTokens = ToolBudget.windowTokensFor(modelId)
        val profile = ToolBudget.profileForWindow(windowTokens)
        val maxTokens = ToolBudget.maxToolTokensForWindow(windowTokens)
        // The profile and budget are passed explicitly, so visibleTo's profile default is
        // bypassed. Both values come from the same window size and stay consistent.
        return visibleTo(surface, platform, profile, maxTokens)
    }

    /** Resolve by name across all tools. */
    fun find(name: String): CanonicalTool?

    /** Refreshes the tool list. */
    suspend fun refresh(reason: String)
}
