/*
 * Links sidebar entries to serializable navigation route objects in both directions. toRoute maps
 * a SidebarItem to its AiRoute object. toSidebarItem maps a route name string back to a
 * SidebarItem through the aiRouteSimpleName table. That table's strings must match the AiRoute
 * object names. If an object is renamed without updating its string, the reverse lookup falls back
 * to CODE_HOME.
 */
package com.seldaro.ai.ui.navigation

import kotlinx.serialization.Serializable

/**
 * The when has one branch per SidebarItem and no else branch, so adding an enum entry will not
 * compile until it gets a route here. It must also get a name in aiRouteSimpleName.
 */
fun SidebarItem.toRoute(): AiRoute = when (this) {
    SidebarItem.CODE_HOME -> AiRoute.CodeHome
    SidebarItem.DASHBOARD -> AiRoute.Dashboard
    SidebarItem.OVERVIEW -> AiRoute.Overview
    SidebarItem.SEARCH -> AiRoute.Search
    SidebarItem.SYMBOLS -> AiRoute.Symbols
    SidebarItem.CHUNKS -> AiRoute.Chunks
    SidebarItem.ARCHITECTURE -> AiRoute.Architecture
    SidebarItem.CODE_BROWSER -> AiRoute.CodeBrowser
    SidebarItem.DEPENDENCIES -> AiRoute.Dependencies
    SidebarItem.METRICS -> AiRoute.Metrics
    SidebarItem.GIT_HISTORY -> AiRoute.GitHistory
    SidebarItem.TEAM_KNOWLEDGE -> AiRoute.TeamKnowledge
    SidebarItem.MCP_CONTROL -> AiRoute.McpControl
    SidebarItem.MCP_RESOURCES -> AiRoute.McpResources
    SidebarItem.MCP_TOOLS -> AiRoute.McpTools
    SidebarItem.MCP_PROMPTS -> AiRoute.McpPrompts
    SidebarItem.CONTEXT_INSPECTOR -> AiRoute.ContextInspector
    SidebarItem.EDITOR -> AiRoute.Editor
    SidebarItem.AGENT -> AiRoute.Agent
    SidebarItem.AGENT_SESSION -> AiRoute.AgentSession
    SidebarItem.AGENT_RUNS -> AiRoute.AgentRuns
    SidebarItem.MARKETPLACE -> AiRoute.Marketplace
    SidebarItem.STORE_AGENT -> AiRoute.StoreAgent
    SidebarItem.PREVIEW -> AiRoute.Preview
    SidebarItem.MODELS -> AiRoute.Models
    SidebarItem.TRAINING -> AiRoute.Training
    SidebarItem.DATABASE -> AiRoute.Database
    SidebarItem.PERFORMANCE -> AiRoute.Performance
    SidebarItem.COST -> AiRoute.Cost
    SidebarItem.LOGS -> AiRoute.Logs
    SidebarItem.GATEWAY_CATALOG -> AiRoute.GatewayCatalog
    SidebarItem.ONBOARDING -> AiRoute.Onboarding
    SidebarItem.INTEGRATIONS -> AiRoute.Integrations
    SidebarItem.PROFILE -> AiRoute.Profile
    SidebarItem.ACCOUNT -> AiRoute.Account
    SidebarItem.SETTINGS -> AiRoute.Settings
}

/**
 * Both a null string and a string that matches no entry yield CODE_HOME, so a lookup never throws.
 * A string may be a bare name such as "Metrics" or a dotted qualified name ending in one.
 */
fun String?.toSidebarItem(): SidebarItem {
    if (this == null) return SidebarItem.CODE_HOME
    // Entries are tried in enum order and the first match wins. Suffix matching includes the
    // leading dot, so only a whole final segment matches. For example,
    // "com.seldaro.ai.ui.navigation.AiRoute.StoreAgent" ends with ".StoreAgent" but not ".Agent",
    // so it maps to STORE_AGENT and never to AGENT.
    return SidebarItem.entries.firstOrNull { item ->
        this.endsWith(".${item.aiRouteSimpleName()}") || this == item.aiRouteSimpleName()
    } ?: SidebarItem.CODE_HOME
}

/**
 * Returns the simple name of the matching AiRoute object, which is what toSidebarItem compares
 * against. Each string here must equal that object's declared name exactly, including case, or the
 * reverse lookup misses it.
 */
private fun SidebarItem.aiRouteSimpleName(): String = when (this) {
    SidebarItem.CODE_HOME -> "CodeHome"
    SidebarItem.DASHBOARD -> "Dashboard"
    SidebarItem.OVERVIEW -> "Overview"
    SidebarItem.SEARCH -> "Search"
    SidebarItem.SYMBOLS -> "Symbols"
    SidebarItem.CHUNKS -> "Chunks"
    SidebarItem.ARCHITECTURE -> "Architecture"
    SidebarItem.CODE_BROWSER -> "CodeBrowser"
    SidebarItem.DEPENDENCIES -> "Dependencies"
    SidebarItem.METRICS -> "Metrics"
    SidebarItem.GIT_HISTORY -> "GitHistory"
    SidebarItem.TEAM_KNOWLEDGE -> "TeamKnowledge"
    SidebarItem.MCP_CONTROL -> "McpControl"
    SidebarItem.MCP_RESOURCES -> "McpResources"
    SidebarItem.MCP_TOOLS -> "McpTools"
    SidebarItem.MCP_PROMPTS -> "McpPrompts"
    SidebarItem.CONTEXT_INSPECTOR -> "ContextInspector"
    SidebarItem.EDITOR -> "Editor"
    SidebarItem.AGENT -> "Agent"
    SidebarItem.AGENT_SESSION -> "AgentSession"
    SidebarItem.AGENT_RUNS -> "AgentRuns"
    SidebarItem.MARKETPLACE -> "Marketplace"
    SidebarItem.STORE_AGENT -> "StoreAgent"
    SidebarItem.PREVIEW -> "Preview"
    SidebarItem.MODELS -> "Models"
    SidebarItem.TRAINING -> "Training"
    SidebarItem.DATABASE -> "Database"
    SidebarItem.PERFORMANCE -> "Performance"
    SidebarItem.COST -> "Cost"
    SidebarItem.LOGS -> "Logs"
    SidebarItem.GATEWAY_CATALOG -> "GatewayCatalog"
    SidebarItem.ONBOARDING -> "Onboarding"
    SidebarItem.INTEGRATIONS -> "Integrations"
    SidebarItem.PROFILE -> "Profile"
    SidebarItem.ACCOUNT -> "Account"
    SidebarItem.SETTINGS -> "Settings"
}

/** Type-safe navigation routes. */
sealed interface AiRoute {
    /**
     * Each route is a serializable data object with no arguments, so each destination has exactly
     * one instance. Its name is what toSidebarItem matches on.
     */
    @Serializable data object Onboarding : AiRoute
    @Serializable data object Dashboard : AiRoute
    @Serializable data object Metrics : AiRoute
    @Serializable data object GitHistory : AiRoute
    @Serializable data object Editor : AiRoute
    @Serializable data object Search : AiRoute
    @Serializable data object Settings : AiRoute
    /**
     * Notices has no SidebarItem, so neither toRoute nor toSidebarItem covers it. A string naming
     * Notices maps to CODE_HOME.
     */
    @Serializable data object Notices : AiRoute
    @Serializable data object Chunks : AiRoute
    @Serializable data object Symbols : AiRoute
    @Serializable data object Overview : AiRoute
    @Serializable data object Cost : AiRoute
    @Serializable data object Agent : AiRoute
    @Serializable data object AgentRuns : AiRoute
    @Serializable data object Logs : AiRoute
    @Serializable data object Database : AiRoute
    @Serializable data object Integrations : AiRoute
    @Serializable data object Models : AiRoute
    @Serializable data object GatewayCatalog : AiRoute
    @Serializable data object AgentSession : AiRoute
    @Serializable data object Architecture : AiRoute
    @Serializable data object Dependencies : AiRoute
    @Serializable data object ContextInspector : AiRoute
    @Serializable data object CodeHome : AiRoute
    @Serializable data object CodeBrowser : AiRoute
    @Serializable data object Preview : AiRoute
    @Serializable data object Profile : AiRoute
    @Serializable data object StoreAgent : AiRoute
    @Serializable data object TeamKnowledge : AiRoute
    @Serializable data object Marketplace : AiRoute
    @Serializable data object McpTools : AiRoute
    @Serializable data object McpResources : AiRoute
    @Serializable data object McpPrompts : AiRoute
    @Serializable data object McpControl : AiRoute
    @Serializable data object Account : AiRoute
    @Serializable data object Training : AiRoute
    @Serializable data object Performance : AiRoute
}
