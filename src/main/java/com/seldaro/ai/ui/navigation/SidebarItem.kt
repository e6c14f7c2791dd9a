/*
 * Defines the fixed set of navigation destinations, each with display text, an icon name string, a
 * route key, the SidebarSection it belongs to and a one-line description. Constants are declared
 * in groups, in the same order as the SidebarSection constants, so iterating entries yields items
 * already clustered section by section. Each route is the constant name in lower case, and no two
 * routes repeat, so a route string picks out exactly one item. The drawn vector comes from the
 * iconVector extension, which keys on the constant and not on the icon string.
 */
package com.seldaro.ai.ui.navigation

/**
 * Top-level navigation items, grouped into [SidebarSection]s.
 */
enum class SidebarItem(
    val label: String,
    val icon: String,
    val route: String,
    val section: SidebarSection,
    val description: String,
) {

    // ── Workspace ── code + agent surfaces.
    CODE_HOME(
        label = "Code",
        icon = "code",
        route = "code_home",
        section = SidebarSection.CODE,
        description = "Open a project, drop in files for context, and start coding with local models",
    ),
    /**
     * Shown as "Workspace" although the constant is AGENT_SESSION. The label is display text only,
     * and the route still follows the constant name.
     */
    AGENT_SESSION(
        label = "Workspace",
        icon = "auto_awesome",
        route = "agent_session",
        section = SidebarSection.CODE,
        description = "File-tree + editor + agent chat with inline diffs and per-hunk Apply/Reject",
    ),
    /**
     * AGENT is labeled "Chat", and its "chat" icon string matches the Chat vector that iconVector
     * returns for it.
     */
    AGENT(
        label = "Chat",
        icon = "chat",
        route = "agent",
        section = SidebarSection.CODE,
        description = "Chat with the local agent across Claude, OpenAI, Gemini, Ollama, and more",
    ),
    /**
     * Ordinals follow declaration order: CODE_HOME is 0, AGENT_SESSION 1, AGENT 2 and SEARCH 3.
     * Moving a constant shifts the ordinal of every constant after it.
     */
    SEARCH(
        label = "Search",
        icon = "search",
        route = "search",
        section = SidebarSection.CODE,
        description = "Semantic and lexical search across symbols, chunks, and files",
    ),
    /**
     * Here the icon string "edit" and the Edit vector name the same glyph, but several entries
     * below differ.
     */
    EDITOR(
        label = "Editor",
        icon = "edit",
        route = "editor",
        section = SidebarSection.CODE,
        description = "Open and edit indexed files with syntax-aware highlighting",
    ),
    /**
     * Shown as "Projects" but routed as "overview", so a lookup by route must use "overview", not
     * the label.
     */
    OVERVIEW(
        label = "Projects",
        icon = "folder",
        route = "overview",
        section = SidebarSection.CODE,
        description = "Browse and add indexed projects — file counts and language breakdown",
    ),
    /**
     * The icon string is "web", but iconVector draws PREVIEW with Public, since the vector depends
     * only on the constant.
     */
    PREVIEW(
        label = "Preview",
        icon = "web",
        route = "preview",
        section = SidebarSection.CODE,
        description = "Live-preview web output the agent produced or your own web app",
    ),

    // ── Code Intelligence ── the index, parsed views into it, git state,
    // and team-shared knowledge.
    SYMBOLS(
        label = "Symbols",
        icon = "functions",
        route = "symbols",
        section = SidebarSection.INTELLIGENCE,
        description = "Browse parsed symbols (functions, classes, types) across the project",
    ),
    /**
     * The icon string is "segment", while the drawn vector is FormatAlignLeft from the
     * auto-mirrored set.
     */
    CHUNKS(
        label = "Chunks",
        icon = "segment",
        route = "chunks",
        section = SidebarSection.INTELLIGENCE,
        description = "Inspect the embedded chunks used for retrieval and context",
    ),
    ARCHITECTURE(
        label = "Architecture",
        icon = "account_tree",
        route = "architecture",
        section = SidebarSection.INTELLIGENCE,
        description = "Visualize package, module, and dependency structure",
    ),
    /**
     * Shares the "code" icon string and the Code vector with CODE_HOME, but sits in INTELLIGENCE
     * instead of CODE and has its own route.
     */
    CODE_BROWSER(
        label = "Code Browser",
        icon = "code",
        route = "code_browser",
        section = SidebarSection.INTELLIGENCE,
        description = "Read source files with parsed symbol context",
    ),
    DEPENDENCIES(
        label = "Dependencies",
        icon = "device_hub",
        route = "dependencies",
        section = SidebarSection.INTELLIGENCE,
        description = "View internal and external dependency graphs for the project",
    ),
    /**
     * The icon string "analytics" differs from the Assessment vector used for METRICS.
     */
    METRICS(
        label = "Metrics",
        icon = "analytics",
        route = "metrics",
        section = SidebarSection.INTELLIGENCE,
        description = "Codebase metrics: size, complexity, churn, and parser coverage",
    ),
    /**
     * Example of the route rule: GIT_HISTORY in lower case gives "git_history", exactly the route
     * below.
     */
    GIT_HISTORY(
        label = "Git History",
        icon = "history",
        route = "git_history",
        section = SidebarSection.INTELLIGENCE,
        description = "Browse commits, authors, and per-file change history",
    ),
    TEAM_KNOWLEDGE(
        label = "Team Knowledge",
        icon = "hub",
        route = "team_knowledge",
        section = SidebarSection.INTELLIGENCE,
        description = "Curated decisions, concepts, and annotations — local and synced from your team",
    ),
    /**
     * Membership comes only from the section argument. Keeping each group together in declaration
     * order is done by hand, so an INTELLIGENCE item declared elsewhere would still be tagged
     * INTELLIGENCE but would split the cluster when entries are iterated.
     */
    DATABASE(
        label = "Database",
        icon = "storage",
        route = "database",
        section = SidebarSection.INTELLIGENCE,
        description = "Browse the local SQLDelight database powering the index",
    ),

    // ── Agents ── run history + curated marketplace.
    AGENT_RUNS(
        label = "Agent Runs",
        icon = "history",
        route = "agent_runs",
        section = SidebarSection.AGENTS,
        description = "History of agent runs across UI, API, and VS Code with tokens, cost, and status",
    ),
    /**
     * The last of the two AGENTS items. MODELS below opens a group whose section constant shares
     * the name MODELS with the item constant, but they belong to different enums.
     */
    MARKETPLACE(
        label = "Marketplace",
        icon = "storefront",
        route = "marketplace",
        section = SidebarSection.AGENTS,
        description = "Browse and install curated agents and domain packs",
    ),

    // ── Models ── local inference + training.
    MODELS(
        label = "Models",
        icon = "memory",
        route = "models",
        section = SidebarSection.MODELS,
        description = "Install and manage local inference models (Qwen3-Coder, Ollama-discovered)",
    ),
    TRAINING(
        label = "Training",
        icon = "model_training",
        route = "training",
        section = SidebarSection.MODELS,
        description = "Fine-tune a model on your data here or on a remote GPU host, then test and retrain it",
    ),
    /**
     * The label "Cost & Savings" has nothing to do with the route "cost"; only the route is
     * derived from the constant name.
     */
    COST(
        label = "Cost & Savings",
        icon = "attach_money",
        route = "cost",
        section = SidebarSection.MODELS,
        description = "What you paid, what you'd have paid on frontier models, and what % ran locally for free",
    ),

    // ── MCP ── server surface: control + registries.
    MCP_CONTROL(
        label = "Server Control",
        icon = "cloud",
        route = "mcp_control",
        section = SidebarSection.CONNECT,
        description = "Start, stop, and monitor the local MCP server on port 19281",
    ),
    /**
     * The icon string "inventory" and the Inventory2 vector differ in name, which has no effect
     * because iconVector ignores the string.
     */
    MCP_RESOURCES(
        label = "Resources",
        icon = "inventory",
        route = "mcp_resources",
        section = SidebarSection.CONNECT,
        description = "List the resources exposed to MCP clients (Claude Desktop, Cursor, etc.)",
    ),
    MCP_TOOLS(
        label = "Tools Registry",
        icon = "build",
        route = "mcp_tools",
        section = SidebarSection.CONNECT,
        description = "Inspect the MCP tools available to connected AI clients",
    ),
    MCP_PROMPTS(
        label = "Prompt Registry",
        icon = "psychology",
        route = "mcp_prompts",
        section = SidebarSection.CONNECT,
        description = "Browse and manage MCP prompt templates",
    ),
    CONTEXT_INSPECTOR(
        label = "Context Inspector",
        icon = "visibility",
        route = "context_inspector",
        section = SidebarSection.CONNECT,
        description = "View what the AI sees as context for each tool call",
    ),
    /**
     * The last CONNECT item. STORE_AGENT, after it, is the only item tagged COMMERCE, the section
     * whose heading text is "Store".
     */
    INTEGRATIONS(
        label = "Integrations",
        icon = "extension",
        route = "integrations",
        section = SidebarSection.CONNECT,
        description = "Detect installed AI assistants and one-click register Acme Studio's MCP server",
    ),

    // ── Store ──
    STORE_AGENT(
        label = "Store Agent",
        icon = "store",
        route = "store_agent",
        section = SidebarSection.COMMERCE,
        description = "Approve agent money actions, set spend caps, replay the policy, and revert — the trust & control plane for your store agents",
    ),

    // ── Observability ──
    DASHBOARD(
        label = "Status",
        icon = "dashboard",
        route = "dashboard",
        section = SidebarSection.OBSERVABILITY,
        description = "Live status of providers, MCP server, and indexer at a glance",
    ),
    /**
     * PERFORMANCE is the second of three OBSERVABILITY items. The first, DASHBOARD, is shown as
     * "Status" while routed as "dashboard".
     */
    PERFORMANCE(
        label = "Performance",
        icon = "speed",
        route = "performance",
        section = SidebarSection.OBSERVABILITY,
        description = "Latency and throughput metrics for MCP tool invocations",
    ),
    /**
     * GATEWAY_CATALOG, after this group, is the only item in ADMIN. Its label "Model Catalog" is
     * unrelated to the MODELS item, which has a different constant and route.
     */
    LOGS(
        label = "Logs & Diagnostics",
        icon = "terminal",
        route = "logs",
        section = SidebarSection.OBSERVABILITY,
        description = "Tail in-process logs and download diagnostic bundles",
    ),

    // ── Platform Admin ── managed-gateway catalog governance.
    GATEWAY_CATALOG(
        label = "Model Catalog",
        icon = "tune",
        route = "gateway_catalog",
        section = SidebarSection.ADMIN,
        description = "Manage the hosted gateway's model catalog — upsert, disable, re-enable (platform admins)",
    ),

    // ── System ──
    ONBOARDING(
        label = "Setup Guide",
        icon = "menu_book",
        route = "onboarding",
        section = SidebarSection.SYSTEM,
        description = "Step-by-step walkthrough for connecting your first AI client",
    ),
    /**
     * PROFILE and ACCOUNT are separate routes with distinct vectors, AccountCircle and
     * ManageAccounts, and both are tagged SYSTEM.
     */
    PROFILE(
        label = "Profile",
        icon = "account_circle",
        route = "profile",
        section = SidebarSection.SYSTEM,
        description = "Your identity and current workspace",
    ),
    /**
     * The label "Account" matches the route here, unlike OVERVIEW or DASHBOARD.
     */
    ACCOUNT(
        label = "Account",
        icon = "manage_accounts",
        route = "account",
        section = SidebarSection.SYSTEM,
        description = "Appearance, workspace, privacy, data, and session",
    ),
    /**
     * SETTINGS is declared last, so it has the highest ordinal, 35, of the 36 items.
     */
    SETTINGS(
        label = "Settings",
        icon = "settings",
        route = "settings",
        section = SidebarSection.SYSTEM,
        description = "Providers, credentials, MCP bearer token, telemetry, and theme",
    ),
}
