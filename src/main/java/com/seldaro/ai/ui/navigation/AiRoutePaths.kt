/*
 * Maps browser path strings to AI screen routes by building a web route table with the
 * webRouteTable builder, one screen entry per path. Callers get the table from webTable, and the
 * object holds no other state.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebRouteTable
import com.seldaro.ui.navigation.browser.webRouteTable

object AiRoutePaths {

    /**
     * Runs the builder block on every call. Each path string appears once, and each route is
     * paired with exactly one path.
     */
    fun webTable(): WebRouteTable = webRouteTable {
        screen("code", AiRoute.CodeHome)
        screen("dashboard", AiRoute.Dashboard)
        screen("overview", AiRoute.Overview)
        screen("search", AiRoute.Search)
        screen("symbols", AiRoute.Symbols)
        screen("chunks", AiRoute.Chunks)
        screen("architecture", AiRoute.Architecture)
        screen("browser", AiRoute.CodeBrowser)
        screen("dependencies", AiRoute.Dependencies)
        screen("metrics", AiRoute.Metrics)
        screen("git", AiRoute.GitHistory)
        screen("knowledge", AiRoute.TeamKnowledge)
        // The nested mcp paths come before the bare mcp path. The agent and marketplace entries
        // below follow the same longer-path-first order.
        screen("mcp/resources", AiRoute.McpResources)
        screen("mcp/tools", AiRoute.McpTools)
        screen("mcp/prompts", AiRoute.McpPrompts)
        screen("mcp", AiRoute.McpControl)
        screen("context", AiRoute.ContextInspector)
        screen("editor", AiRoute.Editor)
        screen("agent/session", AiRoute.AgentSession)
        screen("agent/runs", AiRoute.AgentRuns)
        screen("agent", AiRoute.Agent)
        screen("marketplace/agent", AiRoute.StoreAgent)
        screen("marketplace", AiRoute.Marketplace)
        screen("preview", AiRoute.Preview)
        screen("models", AiRoute.Models)
        screen("training", AiRoute.Training)
        screen("database", AiRoute.Database)
        screen("performance", AiRoute.Performance)
        screen("cost", AiRoute.Cost)
        screen("logs", AiRoute.Logs)
        screen("gateway", AiRoute.GatewayCatalog)
        screen("onboarding", AiRoute.Onboarding)
        screen("integrations", AiRoute.Integrations)
        screen("profile", AiRoute.Profile)
        screen("account", AiRoute.Account)
        screen("settings", AiRoute.Settings)
        screen("notices", AiRoute.Notices)
    }
}
