/*
 * Describes how each builtin tool is reached and classified when it is turned into a
 * CanonicalTool, and assembles the catalog that serves them. The constants fix two provider ids,
 * two source priorities (100 and 95), the in-process and wire surface sets, and the name sets.
 * mcpSurfacesFor and platformsFor test a name against those sets. CLASS_A_PRECEDENCE records, for
 * each name declared by both the agent registry and the MCP dispatcher, how the two differ and
 * which side is meant to win. builtinToolCatalog reads the dispatcher once to get each tool's
 * classification by name, then places an agent source and a dispatcher source into one
 * ToolProviderRegistry.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ToolDispatcherImpl

/*
 * The builtin tools in their [CanonicalTool] form: which surfaces and platforms each one is
 * reachable on, and how it is classified.
 */

/** Provider id the agent-tool source reports under. */
const val AGENT_PROVIDER_ID = "builtin-agent"

/** Source priority of the agent-tool source. */
const val AGENT_SOURCE_PRIORITY = 100

/** Provider id the dispatcher-backed [ToolSource] reports under. */
const val MCP_PROVIDER_ID = "builtin-mcp"

/** Source priority of the dispatcher-backed source. */
const val MCP_SOURCE_PRIORITY = 95

/** The in-process surfaces the builtin agent tools are reachable on. */
val AGENT_SURFACES: Set<ToolSurfaceId> = setOf(
    ToolSurfaceId.IN_APP,
    ToolSurfaceId.TASK,
    ToolSurfaceId.LOCAL_API,
    ToolSurfaceId.HEADLESS,
    ToolSurfaceId.CLI,
)

/** The wire surfaces the MCP dispatcher's own tools are reachable on. */
val MCP_SURFACES: Set<ToolSurfaceId> = setOf(
    ToolSurfaceId.MCP_HTTP,
    ToolSurfaceId.MCP_STDIO,
    ToolSurfaceId.MOBILE_DEEPLINK,
)

/** The shared read-side index tools, reachable on the in-process surfaces as well as the MCP ones. */
val SHARED_INDEX_READ_TOOLS: Set<String> = setOf(
    "search_definitions",
    "get_symbol_usages",
    "find_references",
    "get_call_graph",
    "analyze_dependencies",
    "analyze_inheritance",
    "analyze_impact",
    "get_dependency_graph",
    "get_metrics",
    "get_all_metrics",
    "find_dead_code",
    "find_complex_files",
    "recall_decisions_for_file",
    "semantic_search",
)

/** Tools that run processes or write files, and so are reachable on the desktop only. */
val DESKTOP_ONLY_TOOLS: Set<String> = setOf(
    "run_command",
    "run_tests",
    "format_file",
    "get_git_diff",
    "git_blame",
    "git_history",
    "write_file",
    "edit_file",
    "create_file",
    "append_to_file",
    "move_file",
)

/**
 * Tools declared by both the agent registry and the MCP dispatcher whose bodies or schemas
 * diverge, each recorded with how it differs, which side should win and why.
 */
val CLASS_A_PRECEDENCE: Map<String, ClassAVerdict> = mapOf(
    "search_code" to ClassAVerdict(
        divergence = "body: AGENT returns bare file paths, MCP returns matching snippets with " +
            "line numbers and surrounding context. schema: AGENT has `offset` and caps limit " +
            "at 50/500 and defaults to the active workspace project; MCP has no `offset` and " +
            "caps at 100/1000.",
        intendedWinner = ClassASide.MCP,
        reason = "The snippet output is the product's stated behaviour ('returns relevant " +
            "snippets, not full files') and the in-app agent gets strictly less information " +
            "today. Collapsing must first port AGENT's `offset` and its active-project default " +
            "onto the MCP body, or in-app search silently widens to every indexed project.",
    ),
    "search_symbols" to ClassAVerdict(
        divergence = "body: AGENT prints the signature and an absolute path:line; MCP prints a " +
            "kind-prefixed line and a repo-relative path. schema: MCP adds a `directory` filter.",
        intendedWinner = ClassASide.MCP,
        reason = "MCP's schema is a superset and its relative paths are shorter in the model's " +
            "context. AGENT's signature line is the one thing worth porting across first.",
    ),
    "get_file" to ClassAVerdict(
        divergence = "body: header only — AGENT writes 'File: X (lines a-b of n)', MCP writes " +
            "'File: X' then 'Lines: n'. description and schema are identical.",
        intendedWinner = ClassASide.AGENT,
        reason = "AGENT's header states the slice actually returned. MCP's 'Lines: n' is the file " +
            "total, which is actively misleading on a startLine/endLine read — the model is " +
            "told it received 7 lines when it received 2.",
    ),
    "get_chunk" to ClassAVerdict(
        divergence = "body: MCP prefixes the owning file and numbers the lines; AGENT prints the " +
            "bare chunk. schema identical; MCP's description adds a token-saving hint.",
        intendedWinner = ClassASide.MCP,
        reason = "Strictly more information for the same tokens. AGENT's output drops the file, " +
            "which is ambiguous the moment a symbol name repeats across the index — and it does.",
    ),
    "get_file_structure" to ClassAVerdict(
        divergence = "body: cosmetic (bracket style, rule line). schema identical; descriptions " +
            "differ.",
        intendedWinner = ClassASide.MCP,
        reason = "Nothing separates the bodies on substance, so the tie-break is the description: " +
            "MCP's carries the '~95% fewer tokens than reading the full file' hint that steers " +
            "the model away from read_file.",
    ),
    "get_context" to ClassAVerdict(
        divergence = "body: MCP numbers the definition lines and labels its sections with '==='; " +
            "AGENT does neither. schema identical; descriptions differ.",
        intendedWinner = ClassASide.MCP,
        reason = "Line numbers in the definition are what make the result actionable for a " +
            "follow-up edit.",
    ),
    "get_symbol_context" to ClassAVerdict(
        divergence = "body: BYTE-IDENTICAL. description differs by one clause ('ranked callers' " +
            "vs 'deduplicated callers'); one schema property description differs.",
        intendedWinner = ClassASide.MCP,
        reason = "The bodies are the same code path, so only the prose is in question, and MCP's " +
            "wording is the one already published to external clients. Not collapsed now solely " +
            "because that prose is what the in-app model reads.",
    ),
    "get_imports" to ClassAVerdict(
        divergence = "body: one pair of quotes in the header line. description and schema are " +
            "identical.",
        intendedWinner = ClassASide.AGENT,
        reason = "The narrowest divergence in the set. AGENT's unquoted path is what a model copies " +
            "back into the next call without re-quoting it.",
    ),
    "list_files" to ClassAVerdict(
        divergence = "body: AGENT prints absolute paths and a raw byte count; MCP prints " +
            "repo-relative paths, a human size and a symbol count. schema: AGENT's `directory` " +
            "defaults to the active workspace project, MCP's is a plain filter.",
        intendedWinner = ClassASide.AGENT,
        reason = "The active-project default is behaviour the in-app surface depends on. Taking " +
            "MCP's body without it would silently widen an in-app listing from the open project " +
            "to every directory the user has ever indexed.",
    ),
    "get_project_overview" to ClassAVerdict(
        divergence = "body: whitespace and label case, plus AGENT prints a 'Directories: n' line. " +
            "description and schema are identical.",
        intendedWinner = ClassASide.AGENT,
        reason = "Same information plus the directory count, in fewer lines.",
    ),
    "web_search" to ClassAVerdict(
        divergence = "body: BYTE-IDENTICAL — both call WebSearchService.search. descriptions differ.",
        intendedWinner = ClassASide.AGENT,
        reason = "Same code path. AGENT's description omits MCP's '(natural language, English)' " +
            "claim, which is not true of the underlying endpoint and needlessly discourages the " +
            "model from searching in the user's language.",
    ),
    "page_fetch" to ClassAVerdict(
        divergence = "body: BYTE-IDENTICAL — both call WebSearchService.fetch. descriptions differ.",
        intendedWinner = ClassASide.MCP,
        reason = "Same code path. MCP's description spells out the search-then-fetch pairing, which " +
            "is the usage the tool exists for.",
    ),
    "recall_conversation" to ClassAVerdict(
        divergence = "BODY NOT MEASURABLE: the in-app registry omits the tool entirely when its " +
            "ConversationRetriever is absent, so the golden diff's fixture cannot place both " +
            "bodies side by side; both delegate to the same Koin ConversationRetriever. " +
            "SCHEMA, which is measurable and is what decides this name: neither side is a " +
            "superset. AGENT declares `crossSession` and takes the conversation implicitly " +
            "from conversationIdSupplier(); MCP declares `conversationId` and infers " +
            "cross-session from its absence. RecallConversationPrecedenceTest pins both.",
        intendedWinner = ClassASide.MCP,
        reason = "ADR-043's criterion is what an external MCP client would predict, and an external " +
            "client has no ambient conversation — the supplier AGENT relies on reads the " +
            "in-app view-model's active session — so AGENT's declaration gives an " +
            "off-surface caller no way to scope a recall at all. MCP's is the only one such " +
            "a client can satisfy. It is NOT a free collapse: on the in-app surface omitting " +
            "`conversationId` means 'this chat', not 'everything', so the winning body must " +
            "first accept `crossSession` as the explicit widen and default `conversationId` " +
            "to the ambient conversation — the same accept-both-encodings precondition " +
            "recorded against task_plan.",
    ),
    "task" to ClassAVerdict(
        divergence = "body: both delegate to the same Koin TaskRunner/SubAgentRunner. schema: " +
            "AGENT declares a `model` parameter MCP does not; descriptions differ.",
        intendedWinner = ClassASide.AGENT,
        reason = "Same runner behind both. AGENT's schema is a strict superset, so it is the only " +
            "side that can be adopted without withdrawing a parameter.",
    ),
    "task_plan" to ClassAVerdict(
        divergence = "INCOMPATIBLE SCHEMA: `plan` is declared `type: string` (a JSON-encoded plan) " +
            "by AGENT and `type: object` by MCP. A caller that satisfies one violates the other.",
        intendedWinner = ClassASide.MCP,
        reason = "`object` is the correct JSON-Schema type for a structured plan and is what a " +
            "schema-validating client will emit. This is the highest-risk name in the set: the " +
            "winning body MUST accept both encodings before the collapse, or every existing " +
            "caller of the losing shape breaks on the day it lands.",
    ),
    "write_file" to ClassAVerdict(
        divergence = "body: IDENTICAL — the MCP dispatch already routes to AgentTool.WriteFile. " +
            "schema: MCP declares an optional `rationale`, which the shared body reads; " +
            "AGENT's schema does not, so the in-app model never learns it can send one.",
        intendedWinner = ClassASide.MCP,
        reason = "One body already. MCP's declaration is the superset and matches what the body " +
            "actually consumes; AGENT's omission of `rationale` is a declaration bug, not a " +
            "narrower contract.",
    ),
    "edit_file" to ClassAVerdict(
        divergence = "body: IDENTICAL — the MCP dispatch already routes to AgentTool.EditFile. " +
            "schema: same `rationale` asymmetry as write_file.",
        intendedWinner = ClassASide.MCP,
        reason = "See write_file — the same single body behind two declarations.",
    ),
)

/** The Class A names. See [CLASS_A_PRECEDENCE]. */
val CLASS_A_NAMES: Set<String> get() = CLASS_A_PRECEDENCE.keys

/**
 * The surfaces [name] is advertised on: the MCP surfaces, plus the in-process ones for the
 * shared index-read tools.
 */
fun mcpSurfacesFor(name: String): Set<ToolSurfaceId> =
    if (name in SHARED_INDEX_READ_TOOLS) MCP_SURFACES + AGENT_SURFACES else MCP_SURFACES

/** [PlatformId.DESKTOP] for the tools in [DESKTOP_ONLY_TOOLS], every platform otherwise. */
fun platformsFor(name: String): Set<PlatformId> =
    if (name in DESKTOP_ONLY_TOOLS) setOf(PlatformId.DESKTOP) else PlatformId.entries.toSet()

/** Derive a [ToolClassification] from the tool's audited capabilities. */
fun classificationFor(name: String, requiresApproval: Boolean): ToolClassification {
    // BuiltinToolCapabilities.of yields either the audited capability set for the name or null. On
    // null, the elvis return exits the whole function right away, so the when below only ever sees
    // a non-null set. An unaudited tool is therefore classified by its approval flag alone.
    val caps = BuiltinToolCapabilities.of(name)
    // Without an audit entry, fall back to the approval flag.
        ?: return fallbackClassification(requiresApproval)
    // The branches are tested top to bottom and the first match wins, so the furthest-reaching
    // capability decides. A tool with PATH_WRITE and NETWORK_EGRESS is Destructive. One with
    // INDEX_WRITE and NETWORK_EGRESS is Idempotent, because the index branch comes before the
    // network branch. A set holding only read-side or other capabilities, such as PATH_READ,
    // INDEX_READ, SECRET_READ, AGENT_SPAWN or OPAQUE, or an empty set, reaches the else branch and
    // falls back on the approval flag.
    return when {
        // Any one of these three capabilities makes the tool Destructive whatever requiresApproval
        // says. An audited write_file entry with PATH_WRITE is Destructive even if it were
        // declared with requiresApproval = false. Moving this branch below the others would let a
        // network or index capability hide a file write or process spawn.
        Capability.PATH_WRITE in caps ||
            Capability.PATH_DELETE in caps ||
            Capability.PROCESS_EXEC in caps -> ToolClassification.Destructive

        // Index and tenant writes count as idempotent rather than destructive, even when
        // requiresApproval is true.
        Capability.INDEX_WRITE in caps ||
            Capability.TENANT_WRITE in caps -> ToolClassification.Idempotent

        // This branch is reached only when the set has no path write, delete, exec, index write or
        // tenant write. So NETWORK_EGRESS together with PATH_READ gives OpenWorld, while
        // NETWORK_EGRESS together with TENANT_WRITE has already returned Idempotent above.
        Capability.NETWORK_EGRESS in caps -> ToolClassification.OpenWorld

        else -> fallbackClassification(requiresApproval)
    }
}

/**
 * Shared by the missing-audit case and the no-decisive-capability case, and it can only produce
 * two outcomes. Approval true gives Destructive and false gives ReadOnly, never Idempotent or
 * OpenWorld. For example, an unaudited tool that needs approval is treated as Destructive, and an
 * unaudited tool that does not is treated as ReadOnly.
 */
private fun fallbackClassification(requiresApproval: Boolean): ToolClassification =
    if (requiresApproval) ToolClassification.Destructive else ToolClassification.ReadOnly

/**
 * Build the catalog from the agent tools and the dispatcher's tools.
 *
 * [agentTools] is a lambda rather than a snapshot, so the list is read when it is needed.
 */
fun builtinToolCatalog(
    agentTools: () -> List<AgentTool>,
    dispatcher: ToolDispatcherImpl,
): ToolCatalog {
    // The same dispatcher instance backs both this source and the classification lookup below, so
    // the dispatcher source and the agent source read their data from one dispatcher.
    // dispatcher.listTools() is called here, once, at build time. The resulting
    // name-to-classification map is a snapshot: unlike agentTools, it does not follow tools the
    // dispatcher lists later. If two listed tools share a name, associate keeps the last one's
    // classification.
    val source = DispatcherToolSource(dispatcher)

    // Each advertised tool's classification, keyed by name.
    val classificationByName = dispatcher
        .listTools()
        .associate { it.name to it.classification }

    // The registry receives the agent source first and the dispatcher source second, and this list
    // order is fixed here. The agent source is handed the lambda itself, not its result, so the
    // agent tool list is read by that source whenever it asks. It is also handed the dispatcher's
    // classification map, which lets it look up how the dispatcher classifies a tool with the same
    // name.
    return ToolProviderRegistry(
        listOf(
            AgentToolSource(agentTools, classificationByName),
            source,
        ),
    )
}
