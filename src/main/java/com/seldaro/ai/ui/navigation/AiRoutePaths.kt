package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebRouteTable
import com.seldaro.ui.navigation.browser.webRouteTable

/**
 * Maps each AiRoute screen to its web path segment, written without a leading slash. Path strings
 * need not match route names: CodeBrowser is "browser" and StoreAgent is "marketplace/agent".
 */
object AiRoutePaths {

    /**
     * A function, not a property, so every call builds a new table.
     */
    fun webTable(): WebRouteTable = webRouteTable {
        screen(AiRoute.CodeHome, "code")
        screen(AiRoute.Dashboard, "dashboard")
        screen(AiRoute.Overview, "overview")
        screen(AiRoute.Search, "search")
        screen(AiRoute.Symbols, "symbols")
        screen(AiRoute.Chunks, "chunks")
        screen(AiRoute.Architecture, "architecture")
        screen(AiRoute.CodeBrowser, "browser")
        screen(AiRoute.Dependencies, "dependencies")
        screen(AiRoute.Metrics, "metrics")
        screen(AiRoute.GitHistory, "git")
        screen(AiRoute.TeamKnowledge, "knowledge")
        // Nested paths come before their parent ("mcp", "agent", "marketplace"); keep that order
        // when adding a nested path.
        screen(AiRoute.McpResources, "mcp/resources")
        screen(AiRoute.McpTools, "mcp/tools")
        screen(AiRoute.McpPrompts, "mcp/prompts")
        screen(AiRoute.McpControl, "mcp")
        screen(AiRoute.ContextInspector, "context")
        screen(AiRoute.Editor, "editor")
        screen(AiRoute.AgentSession, "agent/session")
        screen(AiRoute.AgentRuns, "agent/runs")
        screen(AiRoute.Agent, "agent")
        screen(AiRoute.StoreAgent, "marketplace/agent")
        screen(AiRoute.Marketplace, "marketplace")
        screen(AiRoute.Preview, "preview")
        screen(AiRoute.Models, "models")
        screen(AiRoute.Training, "training")
        screen(AiRoute.Database, "database")
        screen(AiRoute.Performance, "performance")
        screen(AiRoute.Cost, "cost")
        screen(AiRoute.Logs, "logs")
        screen(AiRoute.GatewayCatalog, "gateway")
        screen(AiRoute.Onboarding, "onboarding")
        screen(AiRoute.Integrations, "integrations")
        screen(AiRoute.Profile, "profile")
        screen(AiRoute.Account, "account")
        screen(AiRoute.Settings, "settings")
        screen(AiRoute.Notices, "notices")
    }
}
