/*
 * Dispatches MCP tool calls and publishes the catalogue of tools offered to clients. That
 * catalogue is a fixed list of built-in tools plus tools from domain packs. Registering or
 * unregistering a pack updates the packTools state flow, which re-emits the combined list through
 * toolsFlow. A call enters through callTool, which resolves the caller's surface and principal and
 * builds an execution context. It then runs the call through a cached per-surface leaf registry,
 * falling back to an adapter that routes back into dispatchTool. The result is classified as an
 * error by its text prefix, reported to metrics and wrapped as a ToolCallResult. File edits can be
 * diverted into a pending-edits store for review instead of being written directly.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.StepResult
import com.seldaro.ai.agent.SubAgentPlan
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.MaterializedPackTool
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.packs.materialize
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.ai.web.WebSearchService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.ExecutionServices
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.buildToolRegistry
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.agent.currentPrincipal
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import com.seldaro.ai.agent.AgentTool
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.newPendingEdit
import com.seldaro.ai.ai.ToolDefinition
import kotlinx.coroutines.flow.update

/**
 * Collaborators are optional and default to null. Staging counts as enabled by default only when a
 * pendingEditsStore was supplied. toolsFlow re-emits listTools() each time the pack overlay changes;
 * tool calls run through catalogProvider's catalog when one is bound, else through this dispatcher.
 */
class ToolDispatcherImpl(
    internal val repository: AppDataRepository,
    private val metrics: McpMetrics? = null,
    internal val gitAnalyzer: GitAnalyzer? = null,
    internal val processRunner: ProcessRunner? = null,
    internal val subAgentRunner: SubAgentRunner? = null,
    internal val pendingEditsStore: PendingEditsStore? = null,
    internal val fileSystem: FileSystem? = null,
    internal val stagingEnabledProvider: () -> Boolean = { pendingEditsStore != null },
    internal val handoffRegistry: HandoffRegistry? = null,
    private val hookRegistry: HookRegistry? = null,
    internal val webSearch: DuckDuckGoSearch? = null,
    internal val pageFetcher: PageFetcher? = null,
    internal val webService: WebSearchService? = null,
    internal val knowledgeSync: KnowledgeSyncService? = null,
    internal val semanticSearch: SemanticSearch? = null,
    internal val conversationRetriever: ConversationRetriever? = null,
    internal val conversationBusinessIdSupplier: () -> String = { "" },
    internal val packToolExecutor: PackToolExecutor? = null,
    internal val planRunner: (suspend (SubAgentPlan, Int, String?) -> List<StepResult>)? = null,
    internal val callerIdentity: McpCallerIdentity? = null,
    private val catalogProvider: () -> ToolCatalog? = { null },
    internal val contextStores: ContextStoreRegistry = ContextStoreRegistry.shared,
    private val callerContextKey: () -> ContextStoreKey = { ContextStoreKey.Local },
    private val audit: ToolAuditSink? = null,
    private val agentExecutionEnabled: () -> Boolean = { true },
    private val selfVerifier: SelfVerifier? = null,
) : ToolDispatcher, PackToolHost {

    /**
     * Live, additive overlay: manifest id → its materialized tools.
     */
    private val packTools = MutableStateFlow<Map<String, List<MaterializedPackTool>>>(emptyMap())

    /**
     * Leaf [ToolRegistry] per tool surface.
     */
    private val catalogLeaves = kotlinx.coroutines.flow.MutableStateFlow<Map<ToolSurfaceId, ToolRegistry>>(emptyMap())

    override fun registerPack(manifest: DomainPackManifest) {
        // The nullable property is copied to a local so the null check smart-casts it for the
        // materialize call below.
        val exec = packToolExecutor
        // Without an executor the pack is dropped: nothing is added to the overlay, toolsFlow does
        // not re-emit, and the pack's tools stay unknown to dispatchTool.
        if (exec == null) {
            Logger.w("ToolDispatcher", "registerPack('${manifest.id}') ignored — no PackToolExecutor wired")
            return
        }
        // Materialization binds each tool of the manifest to the executor, so a later
        // dispatchPackTool call can run the tool without looking the executor up again.
        val tools = manifest.materialize(exec)
        // Map plus replaces an existing key, so registering the same manifest id twice keeps only
        // the second tool list rather than appending to the first. The update is atomic, so
        // concurrent registrations of different ids both survive.
        packTools.update { it + (manifest.id to tools) }
    }

    // Removing an id that was never registered yields an equal map; a state flow does not emit
    // equal values, so toolsFlow stays silent in that case.
    override fun unregisterPack(packId: String) {
        packTools.update { it - packId }
    }

    /** Dynamic catalog: built-ins + currently-registered pack tools (re-emits on pack changes). */
    override val toolsFlow: Flow<List<McpTool>> =
        packTools.map { listTools() }


    // Builds the catalogue of MCP tools offered to clients and appends the pack tools.
    override fun listTools(): List<McpTool> = listOf(
        McpTool("search_code",
            "Search code across all indexed files. Returns relevant snippets with line numbers and context — not full files. Saves tokens by showing only matching sections.",
            buildJsonObject {
                // Every input schema is a JSON Schema object. Defaults and caps such as 100 and
                // 1000 appear only in the description text; the schema carries no minimum or
                // maximum keywords.
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") { put("type", "string"); put("description", "Text to search for") }
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                    putJsonObject("language") { put("type", "string"); put("description", "Filter by language (kotlin, swift, python, etc.)") }
                    putJsonObject("limit") { put("type", "integer"); put("description", "Max results (default: 100, hard cap: 1000)") }
                }
                // Only query is required, so a call with just a query string satisfies the schema,
                // and directory, language and limit may each be omitted.
                putJsonArray("required") { add("query") }
            }),
        McpTool("search_symbols",
            "Search for code symbols (classes, functions, etc.) by name. Returns symbol details with file location and signature. Pre-indexed across 19 languages — finds declarations directly instead of grepping text and reading files.",
            buildJsonObject {
                // The kind filter is free text here; the schema lists example kinds in its
                // description but declares no enum to restrict them.
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") { put("type", "string"); put("description", "Symbol name to search for") }
                    putJsonObject("kind") { put("type", "string"); put("description", "Filter by kind: class, fun, struct, interface, enum, etc.") }
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                }
                // Calls to search_symbols must include query; kind and directory are optional
                // narrowing filters.
                putJsonArray("required") { add("query") }
            }),
        McpTool("get_file",
            "Get file content with line numbers. Supports line range to save tokens — specify startLine/endLine to get only what you need.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("path") { put("type", "string"); put("description", "Full or partial file path") }
                    // As described, lines count from 1 and the end is inclusive, so startLine 10
                    // with endLine 12 asks for three lines. Omitting both asks for the whole file.
                    putJsonObject("startLine") { put("type", "integer"); put("description", "Start line (1-indexed). Omit for full file.") }
                    putJsonObject("endLine") { put("type", "integer"); put("description", "End line (inclusive). Omit for full file.") }
                }
                // Only path is required; it may be full or partial, so a short fragment can match
                // more than one indexed file.
                putJsonArray("required") { add("path") }
            }),
        McpTool("get_chunk",
            "Get just a function or class body by symbol name. Returns only the relevant code block — 90% fewer tokens than reading the full file.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("symbol") { put("type", "string"); put("description", "Symbol name (function, class, etc.)") }
                    // The optional file lets a caller pick one definition when the same symbol
                    // name occurs in several files.
                    putJsonObject("file") { put("type", "string"); put("description", "Optional file path to disambiguate") }
                }
                putJsonArray("required") { add("symbol") }
            }),
        McpTool("list_files",
            "List indexed files with metadata. Filter by directory, glob pattern, or language.",
            buildJsonObject {
                // This schema has no required array, so an empty arguments object is a valid call
                // and lists every indexed file.
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                    putJsonObject("pattern") { put("type", "string"); put("description", "Glob pattern (e.g., '*.kt', 'src/**/*.swift')") }
                    putJsonObject("language") { put("type", "string"); put("description", "Filter by language") }
                }
            }),
        McpTool("get_project_overview",
            "Get a summary of all indexed directories with file counts per language, total symbols, and indexing status.",
            buildJsonObject {
                // An empty properties object means the tool takes no arguments; dispatchTool calls
                // its handler without passing the arguments at all.
                put("type", "object")
                putJsonObject("properties") {}
            }),
        McpTool("get_imports",
            "Get imports for a file, or find which files import a given file. Useful for understanding dependencies.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("file") { put("type", "string"); put("description", "File path to get imports for") }
                    // The direction value is a plain string whose two accepted words, and the
                    // imports default, are stated only in the description.
                    putJsonObject("direction") { put("type", "string"); put("description", "'imports' (what this file imports) or 'imported_by' (what imports this file). Default: imports") }
                }
                putJsonArray("required") { add("file") }
            }),
        McpTool("get_context",
            "Get full context for a symbol: its definition, the file it's in, its imports, and files that reference it. One call replaces multiple file reads.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("symbol") { put("type", "string"); put("description", "Symbol name to get context for") }
                    putJsonObject("file") { put("type", "string"); put("description", "Optional file path to disambiguate") }
                }
                putJsonArray("required") { add("symbol") }
            }),
        McpTool("get_symbol_context",
            "Symbol-aware context bundle for a single symbol: definition chunk + deduplicated callers + distinct callees + test files that touch it, in stable order. One call replaces a search_code + find_references + get_call_graph round-trip.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // The only declared argument is symbol, so this bundle cannot be narrowed by
                    // file the way get_context can.
                    putJsonObject("symbol") { put("type", "string"); put("description", "Symbol name (function, class, etc.) — required") }
                }
                putJsonArray("required") { add("symbol") }
            }),
        McpTool("kg_record_decision",
            "Record a decision/rationale in the local knowledge graph. Writes a 'rationale' entity for the supplied symbol and a 'rationale_for' relation pointing at the symbol entity. Seed primitive for the learn-from-PR feature.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("symbol") { put("type", "string"); put("description", "Symbol the decision is about") }
                    putJsonObject("decision_summary") { put("type", "string"); put("description", "Short headline summary of the decision (one line)") }
                    putJsonObject("rationale") { put("type", "string"); put("description", "Why this decision was made — free text, multi-line OK") }
                    // The share flag is optional and boolean. The following entry argument marks
                    // this tool Idempotent, so the adapter's requiresApproval reports true for it.
                    putJsonObject("share") { put("type", "boolean"); put("description", "Optional. When true, also queue the recorded decision for an immediate team-knowledge push (requires the 'Sync team knowledge' setting to be on). Default false.") }
                }
                // All three of symbol, decision_summary and rationale must be present for the call
                // to satisfy the schema.
                putJsonArray("required") { add("symbol"); add("decision_summary"); add("rationale") }
            }, com.seldaro.ai.agent.ToolClassification.Idempotent),
        McpTool("recall_decisions_for_file",
            "Recall recent commits that touched the given file from the Theme-E2 learn-from-PR knowledge graph. Returns the most recent N commits in markdown (subject + sha + date). Use this when the user asks 'why did we change this file?' or 'what was the last decision about <path>?'",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("path") { put("type", "string"); put("description", "Repo-relative path of the file (matches the `kind='file'` KG entity name)") }
                    // max is an integer whose default of five is stated only in the description.
                    putJsonObject("max") { put("type", "integer"); put("description", "Max commits to return (default: 5)") }
                }
                putJsonArray("required") { add("path") }
            }),
        McpTool("get_file_structure",
            "Get the symbol outline of a file — lists all classes, functions, properties with line numbers but NO code bodies. Uses ~95% fewer tokens than reading the full file.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // The path may be partial, as with get_file, but this tool describes returning
                    // an outline without code bodies.
                    putJsonObject("path") { put("type", "string"); put("description", "Full or partial file path") }
                }
                putJsonArray("required") { add("path") }
            }),
        McpTool("search_definitions",
            "Find where a symbol is defined (not just mentioned). One indexed call replaces a grep plus several file reads.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("name") { put("type", "string"); put("description", "Symbol name to find the definition of") }
                    putJsonObject("kind") { put("type", "string"); put("description", "Optional kind filter: class, fun, struct, etc.") }
                }
                putJsonArray("required") { add("name") }
            }),
        McpTool("find_references",
            "Find all usages of a symbol across files. Shows where a class, function, or variable is referenced — one indexed call instead of repo-wide grep, no file reads.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("symbol") { put("type", "string"); put("description", "Symbol name to find references for") }
                    // The default and hard cap for limit are stated in the description text, not
                    // enforced by the schema.
                    putJsonObject("limit") { put("type", "integer"); put("description", "Max references to return (default: 100, hard cap: 1000)") }
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                }
                putJsonArray("required") { add("symbol") }
            }),
        McpTool("get_call_graph",
            "Get callers and callees of a function. Shows the call graph neighborhood — structural insight plain text search cannot produce.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("symbol") { put("type", "string"); put("description", "Function name to get call graph for") }
                    // direction takes one of three words, defaulting to both per the description.
                    putJsonObject("direction") { put("type", "string"); put("description", "'callers', 'callees', or 'both' (default: both)") }
                }
                putJsonArray("required") { add("symbol") }
            }),
        McpTool("analyze_dependencies",
            "Show what a file depends on (imports) and what depends on it (imported by).",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("file") { put("type", "string"); put("description", "File path to analyze dependencies for") }
                    putJsonObject("direction") { put("type", "string"); put("description", "'imports', 'imported_by', or 'both' (default: both)") }
                }
                putJsonArray("required") { add("file") }
            }),
        McpTool("analyze_inheritance",
            "Show type hierarchy — parents (superclasses/interfaces) and children (subclasses/implementations).",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("symbol") { put("type", "string"); put("description", "Type name to analyze inheritance for") }
                    putJsonObject("direction") { put("type", "string"); put("description", "'parents', 'children', or 'both' (default: both)") }
                }
                putJsonArray("required") { add("symbol") }
            }),
        McpTool("get_metrics",
            "Get code metrics for a file or entire project. Includes LOC, complexity, function counts, comment ratio.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // Omitting file switches the described output from one file to a project
                    // summary; no argument is required.
                    putJsonObject("file") { put("type", "string"); put("description", "File path to get metrics for. Omit for project summary.") }
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                }
            }),
        McpTool("find_dead_code",
            "Find symbols defined but never referenced elsewhere. Helps identify unused code.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                    // Both limit here and threshold below are optional integers whose defaults
                    // live only in the descriptions.
                    putJsonObject("limit") { put("type", "integer"); put("description", "Max results (default: 50)") }
                }
            }),
        McpTool("find_complex_files",
            "Find files with highest cyclomatic complexity. Helps identify code that needs refactoring.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("threshold") { put("type", "integer"); put("description", "Min complexity threshold (default: 10)") }
                    putJsonObject("limit") { put("type", "integer"); put("description", "Max results (default: 20)") }
                }
            }),
        McpTool("analyze_impact",
            "Blast radius analysis: what would break if a symbol changed. Shows references, callers, and risk level.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("symbol") { put("type", "string"); put("description", "Symbol name to analyze impact for") }
                }
                putJsonArray("required") { add("symbol") }
            }),
        McpTool("get_dependency_graph",
            "Get the full file dependency graph for a directory. Shows import/imported-by relationships.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("directory") { put("type", "string"); put("description", "Directory name to get dependency graph for") }
                    // Both directory and file are optional, so the schema accepts a call with
                    // neither.
                    putJsonObject("file") { put("type", "string"); put("description", "File path to get dependencies for") }
                }
            }),
        McpTool("get_all_metrics",
            "Get per-file metrics for all files. Returns a table of LOC, complexity, function count etc.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                }
            }),
        McpTool("git_blame",
            "Get git blame information for a file. Shows who last modified each line, when, and the commit hash.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("file") { put("type", "string"); put("description", "Relative or full file path") }
                    putJsonObject("directory") { put("type", "string"); put("description", "Project directory name") }
                }
                putJsonArray("required") { add("file") }
            }),
        McpTool("git_history",
            "Get git commit history for a file or repository. Shows recent commits with author, date, and message. Also provides contributor stats and change hotspots.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("file") { put("type", "string"); put("description", "Optional file path to get history for a specific file") }
                    putJsonObject("directory") { put("type", "string"); put("description", "Project directory name") }
                    // mode selects between three described outputs; without it the description
                    // says commits are returned.
                    putJsonObject("mode") { put("type", "string"); put("description", "Mode: 'commits' (default), 'contributors', 'hotspots'") }
                    putJsonObject("limit") { put("type", "integer"); put("description", "Max results to return (default 20)") }
                }
            }),
        McpTool("store_context",
            "Store progressive context as you work — decisions, findings, architecture notes, bugs, tasks. Context persists across tool calls and can be recalled later via search_context.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // scope is a plain string; SESSION, PROJECT and GLOBAL are named only in the
                    // description, not in an enum.
                    putJsonObject("scope") { put("type", "string"); put("description", "SESSION (this conversation), PROJECT (this codebase), GLOBAL (cross-project)") }
                    putJsonObject("category") { put("type", "string"); put("description", "DECISION, FINDING, ARCHITECTURE, BUG, TASK, or NOTE") }
                    putJsonObject("content") { put("type", "string"); put("description", "The context to store") }
                    // tags is an array of strings with no description and is not in the required
                    // list.
                    putJsonObject("tags") { put("type", "array"); putJsonObject("items") { put("type", "string") } }
                }
                // store_context is passed the Idempotent classification, so it counts as needing
                // approval in the adapter even though it only stores context.
                putJsonArray("required") { add("scope"); add("category"); add("content") }
            }, com.seldaro.ai.agent.ToolClassification.Idempotent),
        McpTool("search_context",
            "Search accumulated context by keyword. Returns matching entries ranked by recency. Use to recall earlier findings, decisions, or notes.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") { put("type", "string"); put("description", "Search query") }
                    putJsonObject("scope") { put("type", "string"); put("description", "Filter: SESSION, PROJECT, or GLOBAL") }
                    putJsonObject("category") { put("type", "string"); put("description", "Filter: DECISION, FINDING, ARCHITECTURE, BUG, TASK, NOTE") }
                    // The default of ten results is stated only in the description text.
                    putJsonObject("limit") { put("type", "integer"); put("description", "Max results (default 10)") }
                }
                putJsonArray("required") { add("query") }
            }),
        McpTool("update_context",
            "Update a context entry's content or status. Use SUPERSEDED when new info replaces old, ARCHIVED when no longer relevant.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("id") { put("type", "string"); put("description", "Context entry ID") }
                    putJsonObject("content") { put("type", "string") }
                    // status has three described values; update_context is passed the Destructive
                    // classification, so the adapter reports it as needing approval.
                    putJsonObject("status") { put("type", "string"); put("description", "ACTIVE, SUPERSEDED, or ARCHIVED") }
                }
                putJsonArray("required") { add("id") }
            }, com.seldaro.ai.agent.ToolClassification.Destructive),
        McpTool("create_entity",
            "Add an entity to the knowledge graph — services, modules, patterns, decisions, bugs. Observations are facts about the entity. If entity exists, observations are appended.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("name") { put("type", "string"); put("description", "Entity name (unique)") }
                    putJsonObject("type") { put("type", "string"); put("description", "Entity type: service, module, pattern, decision, person, bug, etc.") }
                    // observations is a string array; per the description they are appended when
                    // the entity already exists.
                    putJsonObject("observations") { put("type", "array"); putJsonObject("items") { put("type", "string") }; put("description", "Facts about this entity") }
                }
                // All three of name, type and observations are required; create_entity is
                // classified Idempotent.
                putJsonArray("required") { add("name"); add("type"); add("observations") }
            }, com.seldaro.ai.agent.ToolClassification.Idempotent),
        McpTool("relate_entities",
            "Create a directed relationship between two knowledge graph entities. Use active voice: depends_on, implements, caused_by, part_of, etc.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("from") { put("type", "string"); put("description", "Source entity name") }
                    putJsonObject("to") { put("type", "string"); put("description", "Target entity name") }
                    putJsonObject("relation") { put("type", "string"); put("description", "Relationship type in active voice") }
                }
                // relate_entities requires from, to and relation and is classified Idempotent.
                putJsonArray("required") { add("from"); add("to"); add("relation") }
            }, com.seldaro.ai.agent.ToolClassification.Idempotent),
        McpTool("get_session_summary",
            "Get a summary of all context and knowledge accumulated in the current session.",
            buildJsonObject {
                put("type", "object")
                // Like get_project_overview, this tool takes no arguments and its handler is
                // called without them.
                putJsonObject("properties") {}
            }),
        // ── Action tools ──
        McpTool("run_tests", "Run the project's test suite and return results", buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("command") { put("type", "string"); put("description", "Test command to run (auto-detected if omitted)") }
                // The filter's allowed character set is stated only in the description; the schema
                // does not carry a pattern keyword for it.
                putJsonObject("filter") { put("type", "string"); put("description", "Test name filter pattern. Allowed characters: A-Z a-z 0-9 _ . *") }
            }
        }, com.seldaro.ai.agent.ToolClassification.Idempotent),
        McpTool("format_file", "Format a source file using the appropriate language formatter", buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") { put("type", "string"); put("description", "File path to format") }
            }
            // format_file requires path and is passed the Idempotent classification.
            putJsonArray("required") { add("path") }
        }, com.seldaro.ai.agent.ToolClassification.Idempotent),
        McpTool("get_symbol_usages", "Find all places where a symbol (function, class, variable) is used", buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                // symbol_name is the only tool argument here with no description, and it is the
                // single required field.
                putJsonObject("symbol_name") { put("type", "string") }
                putJsonObject("file_path") { put("type", "string"); put("description", "Optional: limit search to a specific file") }
            }
            putJsonArray("required") { add("symbol_name") }
        }),
        // ── Sub-agent dispatch, flagged destructive ──
        McpTool("task",
            "Spawn a sub-agent in a fresh context window to handle a focused task, or continue a previously-spawned one. Sub-agent has the same tools (except 'task'/'task_plan' — no recursion) and returns one summary string plus a 'session_id'. Pass that session_id back in on a later call to keep talking to the SAME sub-agent — its conversation history and tool surface (never wider than this call) carry over. Useful for parallelisable lookups, multi-file reads, and iterative investigations you want to follow up on without re-explaining context.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // On a continuation the prompt is the next user message for the existing
                    // sub-agent rather than a fresh task description.
                    putJsonObject("prompt") {
                        put("type", "string")
                        put("description", "Task description (or follow-up message, when 'session_id' is set) handed to the sub-agent as its next user message")
                    }
                    putJsonObject("files") {
                        put("type", "array")
                        putJsonObject("items") { put("type", "string") }
                        put("description", "Optional file paths to preload into the sub-agent's context")
                    }
                    putJsonObject("max_tool_calls") {
                        put("type", "integer")
                        // As described, the cap is fixed when the sub-agent is created, so a
                        // continuation that passes a new value does not change it.
                        put("description", "Optional cap on tool calls the sub-agent may make. Default: 20. Ignored on a continuation — the cap is set once, for the whole session, at creation.")
                    }
                    putJsonObject("session_id") {
                        put("type", "string")
                        put("description", "Optional. Omit to spawn a fresh sub-agent. Supply the 'session_id' from an earlier 'task' result to continue that same sub-agent with its context intact. Unknown or expired ids return an error — start a new task without session_id in that case.")
                    }
                }
                // The task tool is passed the Destructive classification, so the adapter always
                // reports it as needing approval.
                putJsonArray("required") { add("prompt") }
            }, com.seldaro.ai.agent.ToolClassification.Destructive),
        McpTool("task_plan",
            "Run a multi-step sub-agent plan: a small DAG (max 8 steps) of focused child tasks. Independent steps run concurrently (cap 2); dependent steps receive their dependencies' summaries. Each step may name a registry agent (agentId) whose tool scope NARROWS the child's tools — children never gain tools the parent lacks. Returns a per-step status table. Use 'task' for a single focused sub-task.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("plan") {
                        put("type", "object")
                        // plan is typed only as an object. The step shape, unique ids, existing
                        // dependsOn references, acyclic graph and eight-step maximum are described
                        // in text; the schema itself checks none of them.
                        put("description", "The plan: {\"steps\":[{\"id\":string,\"task\":string,\"agentId\"?:string,\"dependsOn\"?:[string],\"filesFromSteps\"?:boolean}]}. ids unique; dependsOn refs must exist; graph must be acyclic; max 8 steps.")
                    }
                    putJsonObject("max_tool_calls") {
                        put("type", "integer")
                        // Per the description the budget is split evenly, so the default 40 across
                        // four steps would give each step ten tool calls.
                        put("description", "Optional plan-level tool-call budget, split evenly across steps. Default: 40")
                    }
                    putJsonObject("model") {
                        put("type", "string")
                        put("description", "Model id for the step sub-agents. Defaults to the caller's selection.")
                    }
                }
                // task_plan requires only plan and is classified Destructive, like task.
                putJsonArray("required") { add("plan") }
            }, com.seldaro.ai.agent.ToolClassification.Destructive),
        // File edits; edit_file and write_file accept an optional `rationale` string.
        McpTool("edit_file",
            "Edit a file by replacing old_text with new_text. When refactor preview staging is enabled, the change is queued for review in the Refactor Preview panel rather than written to disk immediately.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // Unlike get_file, which accepts partial paths, edit_file asks for an absolute
                    // path.
                    putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to edit") }
                    putJsonObject("old_text") { put("type", "string"); put("description", "Exact text to find") }
                    putJsonObject("new_text") { put("type", "string"); put("description", "Replacement text") }
                    // rationale is optional; when the edit is staged it travels into the pending
                    // edit created by the staging interceptor's stage method.
                    putJsonObject("rationale") { put("type", "string"); put("description", "Optional reason for the edit, surfaced in the review panel") }
                }
                // path, old_text and new_text are required; the entry is classified Destructive.
                putJsonArray("required") { add("path"); add("old_text"); add("new_text") }
            }, com.seldaro.ai.agent.ToolClassification.Destructive),
        McpTool("write_file",
            "Create or overwrite a file with the given content. When refactor preview staging is enabled, the change is queued for review in the Refactor Preview panel rather than written to disk immediately.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to write") }
                    putJsonObject("content") { put("type", "string"); put("description", "Content to write") }
                    putJsonObject("rationale") { put("type", "string"); put("description", "Optional reason for the write, surfaced in the review panel") }
                }
                // write_file requires path and content; rationale stays optional, and the entry is
                // classified Destructive.
                putJsonArray("required") { add("path"); add("content") }
            }, com.seldaro.ai.agent.ToolClassification.Destructive),
        // Session handoff: mint a handoff id, claim it from another client.
        McpTool("handoff_mint",
            "Mint a seldaro:// session-handoff URI so the current conversation can be resumed by a different AI client (Claude Desktop → Cursor, etc). Returns the URI plus an opaque handoff id the new client will pass to `handoff_claim` to retrieve the conversation summary.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("model") { put("type", "string"); put("description", "Originating model id (e.g. claude-sonnet-4-6)") }
                    putJsonObject("summary") { put("type", "string"); put("description", "Conversation summary the receiving client should seed its first turn with") }
                    putJsonObject("from_client") { put("type", "string"); put("description", "Originating client tag (default: 'unknown'). E.g. claude-desktop, cursor, vscode.") }
                }
                // model and summary are required; from_client may be omitted, and the description
                // states it falls back to a default tag.
                putJsonArray("required") { add("model"); add("summary") }
            }, com.seldaro.ai.agent.ToolClassification.Idempotent),
        McpTool("handoff_claim",
            "Claim a previously-minted session handoff by id. Returns the summary, originating model and originating client so the new agent can seed its conversation. Idempotent — re-claiming the same id returns the same record until TTL (15 min) expires.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("id") { put("type", "string"); put("description", "Handoff id (UUID) — the path segment from seldaro://session/<id>") }
                }
                // The only argument is the id minted by handoff_mint; the entry is classified
                // Idempotent.
                putJsonArray("required") { add("id") }
            }, com.seldaro.ai.agent.ToolClassification.Idempotent),

        // ─── Web tools: web search + page fetch, classified open-world ───
        McpTool("web_search",
            "Search the public web (via DuckDuckGo). Returns up to `max_results` title + url + snippet rows. Use this when the user's question depends on recent / external information the model wasn't trained on. Follow up with `page_fetch` to read the best result in detail.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") { put("type", "string"); put("description", "Search query (natural language, English)") }
                    // The default of eight and cap of twenty are stated in the description only.
                    putJsonObject("max_results") { put("type", "integer"); put("description", "Max result rows (default 8, hard cap 20)") }
                }
                // web_search requires query and is passed the OpenWorld classification, which is
                // not ReadOnly, so the adapter reports it as needing approval.
                putJsonArray("required") { add("query") }
            }, com.seldaro.ai.agent.ToolClassification.OpenWorld),
        McpTool("page_fetch",
            "Fetch a web page and return its cleaned plain-text contents (HTML stripped to text, truncated to ~50k chars). Pair with `web_search` — search first, then fetch one or two best URLs. Only http(s) URLs supported.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("url") { put("type", "string"); put("description", "Absolute http(s) URL") }
                    putJsonObject("max_chars") { put("type", "integer"); put("description", "Truncate cleaned text to N chars (default 50000)") }
                }
                // page_fetch requires url and is also classified OpenWorld.
                putJsonArray("required") { add("url") }
            }, com.seldaro.ai.agent.ToolClassification.OpenWorld),
        // ── Semantic (hybrid) search: embedding similarity fused with text search ──
        McpTool("semantic_search",
            "Search code by MEANING, not just keywords. Combines local embedding similarity (Ollama / engine — vectors never leave the machine) with the indexed text search and fuses both rankings. Each result carries file/line/snippet plus a matchType of semantic|text|both. Falls back to text-only results when no embedding provider is running.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") { put("type", "string"); put("description", "Natural-language or code query (e.g. 'where do we retry failed uploads')") }
                    putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
                    // The default of ten and hard cap of fifty are stated in the description text
                    // only.
                    putJsonObject("limit") { put("type", "integer"); put("description", "Max results (default: 10, hard cap: 50)") }
                }
                putJsonArray("required") { add("query") }
            }),
        // ── One-call grounding: a token-budgeted context pack for a task ──
        McpTool("seldaro_context",
            "ONE-CALL GROUNDING for a task. Fuses Seldaro's deep local intelligence — hybrid semantic+text search, symbol context (definition + callers + callees + tests), blast-radius/impact, design decisions from the knowledge graph, and the staged git diff — into one token-budgeted pack. Prefer it over sequencing the individual context tools yourself; it returns ready-to-use context in one round-trip. All local; nothing leaves the machine.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") { put("type", "string"); put("description", "The task or question to ground, in natural language.") }
                    // The described range for token_budget is 1000 to 16000 with a default of
                    // 8000; the schema does not encode these bounds.
                    putJsonObject("token_budget") { put("type", "integer"); put("description", "Max tokens for the pack (default 8000, range 1000-16000).") }
                    putJsonObject("include_diff") { put("type", "boolean"); put("description", "Include the staged `git diff --cached` summary (default true).") }
                    // Omitting directory widens the pack to every indexed project and, per the
                    // description, drops the staged-diff section.
                    putJsonObject("directory") { put("type", "string"); put("description", "Scope the pack to ONE indexed project, by name or by absolute path (a path inside the project works too). Omitted = every indexed project, and the staged-diff section is skipped because there is no single working tree. Pass your workspace root when you know it.") }
                }
                putJsonArray("required") { add("query") }
            }),
        // ── Conversation memory: recall earlier turns of the user's chats ──
        McpTool("recall_conversation",
            "Search the user's stored AI chat history by meaning and get back the relevant question→answer turns — including ones that scrolled out of a long chat's context window. Pass a 'conversationId' to scope to one chat, or omit it to search across all of the user's conversations. Degrades to keyword search when no embedding provider is configured.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") { put("type", "string"); put("description", "What earlier topic / detail to recall") }
                    putJsonObject("conversationId") { put("type", "string"); put("description", "Scope to one conversation; omit to search across all chats") }
                    // k is described as capped at six, the same as its default, so a larger value
                    // asks for no more turns than omitting it.
                    putJsonObject("k") { put("type", "integer"); put("description", "Max turns to recall (default 6, capped at 6)") }
                }
                putJsonArray("required") { add("query") }
            })
    ) + packMcpTools()


    // Reads the overlay's current snapshot on each call, so listTools always reflects the packs
    // registered at that moment. Tools are flattened in map order, which follows insertion order
    // of pack ids. A pack tool whose name matches a built-in appears twice in the listing, but
    // dispatchTool matches the built-in first.
    private fun packMcpTools(): List<McpTool> =
        packTools.value.values.flatten().map { t ->
            McpTool(
                name = t.name,
                description = t.spec.description,
                inputSchema = t.toToolDefinition().parameters,
                classification = packToolClassification(t.spec.readOnly, t.spec.method),
            )
        }

    /** readOnly → readOnly; else maps the HTTP method. */
    private fun packToolClassification(readOnly: Boolean, method: String): ToolClassification =
        when {
            // readOnly wins over the method, so a read-only spec with method DELETE still maps to
            // ReadOnly.
            readOnly -> ToolClassification.ReadOnly
            // The method is upper-cased before the check, so "patch" maps to Idempotent. GET or
            // POST without readOnly, or any other method, falls through to Destructive.
            method.uppercase() in listOf("PUT", "PATCH", "DELETE") -> ToolClassification.Idempotent
            else -> ToolClassification.Destructive
        }

    // Each call is timed, and then its surface and principal are resolved. Services and context
    // are assembled, and the call runs through a freshly built registry over the cached leaf. Any
    // exception is turned into an error string, metrics are recorded, and the text is wrapped in
    // the result.
    override suspend fun callTool(name: String, arguments: JsonObject?): ToolCallResult {
        // The start time is taken first so the recorded duration includes principal resolution and
        // registry building as well as tool execution.
        val start = kotlin.time.Clock.System.now().toEpochMilliseconds()
        // A null arguments object becomes an empty JSON object, so downstream execute calls never
        // receive null.
        val args = arguments ?: JsonObject(emptyMap())
        val invocationPrincipal = currentPrincipal()
        // Surface precedence is the coroutine's principal first, then the configured caller
        // identity, then MCP_HTTP. For example, with no principal and no callerIdentity the call
        // is treated as coming from MCP_HTTP.
        val invocationSurface = invocationPrincipal?.surface
            ?: callerIdentity?.surface
            ?: ToolSurfaceId.MCP_HTTP
        // Without a principal in the coroutine context, use the caller identity's, else an anonymous one.
        val effectivePrincipal = invocationPrincipal
            ?: callerIdentity?.principal
            ?: Principal.anonymous(invocationSurface)
        // stagedReader calls mcpStagingInterceptor on every read, so it yields null whenever no
        // pendingEditsStore was supplied. Otherwise it returns the newest pending content for the
        // path.
        val services = ExecutionServices(
            hookRegistry = hookRegistry,
            selfVerifier = selfVerifier,
            verifyFs = fileSystem,
            stagedReader = { path -> mcpStagingInterceptor()?.readStaged(path) },
            audit = audit,
            agentExecutionEnabled = agentExecutionEnabled,
        )
        // activeAgent is null because a direct MCP call is not running on behalf of any sub-agent.
        val ctx = ExecutionContext(
            surfaceId = invocationSurface,
            principal = effectivePrincipal,
            activeAgent = null,
            services = services,
        )
        val text = try {
            // The leaf is cached per surface, but buildToolRegistry wraps it with this call's
            // context each time. A change in principal or services is therefore seen by every
            // call.
            val registry = buildToolRegistry(leafFor(invocationSurface), ctx)
            registry.execute(name, args)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are logged with the exception, and the caller receives only the message
            // text. A null message becomes "Unknown error".
            Logger.e("ToolDispatcher", "Tool '$name' threw", e)
            "Error: ${e.message ?: "Unknown error"}"
        }
        // Errors are detected only by text prefix, and the check is case-sensitive. "Blocked by"
        // output counts as an error, while text starting with "error:" in lower case does not.
        val isError = text.startsWith("Error:") || text.startsWith("Blocked by")
        val elapsed = kotlin.time.Clock.System.now().toEpochMilliseconds() - start
        // metrics is optional; when present it receives the full result text, and the error field
        // is filled only for failed calls.
        metrics?.recordToolCall(
            toolName = name,
            durationMs = elapsed,
            success = !isError,
            error = if (isError) text else null,
            result = text,
        )
        // The result always has exactly one text content item, whatever the registry returned.
        return ToolCallResult(
            content = listOf(ToolContent(text = text)),
            isError = isError,
        )
    }

    /**
     * An MCP-shaped [ToolRegistry] view of this dispatcher.
     */
    internal fun toolRegistryView(): ToolRegistry = McpDispatcherToolRegistryAdapter()

    /**
     * Returns a cached or newly-built per-surface [ToolRegistry] leaf for [surface],
     * or the dispatcher's own view when no catalog is available.
     * Note: [ExecutionServices] are NOT snapshotted here — they are passed to
     * [buildToolRegistry] by the caller AFTER the leaf is retrieved.
     */
    private fun leafFor(surface: ToolSurfaceId): ToolRegistry {
        // Leaves are cached per surface for the dispatcher's lifetime; once one is cached,
        // catalogProvider is not consulted again for that surface.
        val cached = catalogLeaves.value[surface]
        if (cached != null) return cached
        // With no catalog a new adapter is returned and nothing is cached. A catalog that becomes
        // available later is therefore picked up on the next call for that surface.
        val catalog = catalogProvider() ?: return McpDispatcherToolRegistryAdapter()
        // The leaf captures the platform id current when it is first built for this surface.
        val leaf = CatalogToolRegistry(catalog, surface, currentPlatformId())
        // The map is replaced with a copy that adds the new entry, so readers of the flow never
        // see a half-updated map.
        catalogLeaves.value = catalogLeaves.value + (surface to leaf)
        return leaf
    }


    /**
     * Routes a tool call by name to its handler. Names that match no built-in tool
     * fall through to the pack tools; if none of those handles it either, an
     * "Unknown tool" error result is returned.
     */
    internal suspend fun dispatchTool(name: String, arguments: JsonObject?): ToolCallResult =
        when (name) {
            "seldaro_context" -> handleSeldaroContext(arguments)
            "list_files" -> handleListFiles(arguments)
            "search_code" -> handleSearchCode(arguments)
            "semantic_search" -> handleSemanticSearch(arguments)
            "get_symbol_usages" -> handleGetSymbolUsages(arguments)
            "format_file" -> handleFormatFile(arguments)
            "analyze_inheritance" -> handleAnalyzeInheritance(arguments)
            "get_project_overview" -> handleGetProjectOverview()
            "git_history" -> handleGitHistory(arguments)
            "git_blame" -> handleGitBlame(arguments)
            "run_tests" -> handleRunTests(arguments)
            "find_references" -> handleFindReferences(arguments)
            "get_file_structure" -> handleGetFileStructure(arguments)
            "get_imports" -> handleGetImports(arguments)
            "get_call_graph" -> handleGetCallGraph(arguments)
            "get_dependency_graph" -> handleGetDependencyGraph(arguments)
            "analyze_impact" -> handleAnalyzeImpact(arguments)
            "find_complex_files" -> handleFindComplexFiles(arguments)
            "find_dead_code" -> handleFindDeadCode(arguments)
            "get_metrics" -> handleGetMetrics(arguments)
            "get_all_metrics" -> handleGetAllMetrics(arguments)
            "analyze_dependencies" -> handleAnalyzeDependencies(arguments)
            "get_session_summary" -> handleGetSessionSummary()
            "store_context" -> handleStoreContext(arguments)
            "get_context" -> handleGetContext(arguments)
            "search_context" -> handleSearchContext(arguments)
            "update_context" -> handleUpdateContext(arguments)
            "handoff_mint" -> handleHandoffMint(arguments)
            "handoff_claim" -> handleHandoffClaim(arguments)
            "get_file" -> handleGetFile(arguments)
            "edit_file" -> {
                // With no file system the function returns an error result at once, before any
                // edit tool is built.
                val fs = fileSystem
                    ?: return errorResult("Error: file system not available on this platform")
                // projectPathsProvider is a lambda, so the list of indexed directories is fetched
                // only when the edit tool asks for it. stagingInterceptor is null when no
                // pending-edits store exists.
                val edit = AgentTool.EditFile(
                    fileSystem = fs,
                    projectPathsProvider = { repository.fetchAllDirectories().map { it.path } },
                    stagingInterceptor = mcpStagingInterceptor(),
                )
                // Missing arguments become an empty object, leaving the edit tool to report which
                // required fields are absent.
                val result = edit.execute(arguments ?: JsonObject(emptyMap()))
                // Only the "Error:" prefix marks failure here. A staging confirmation message is
                // returned as a normal text result.
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "write_file" -> {
                // Same guard as edit_file: no file system means an immediate error result.
                val fs = fileSystem
                    ?: return errorResult("Error: file system not available on this platform")
                // WriteFile is built with the same path provider and interceptor as EditFile, so
                // writes are staged under the same conditions as edits.
                val write = AgentTool.WriteFile(
                    fileSystem = fs,
                    projectPathsProvider = { repository.fetchAllDirectories().map { it.path } },
                    stagingInterceptor = mcpStagingInterceptor(),
                )
                // A null arguments object is replaced with an empty one before execution.
                val result = write.execute(arguments ?: JsonObject(emptyMap()))
                // The result text is classified by its "Error:" prefix, as for edit_file.
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "create_entity" -> handleCreateEntity(arguments)
            "relate_entities" -> handleRelateEntities(arguments)
            "recall_conversation" -> handleRecallConversation(arguments)
            "kg_record_decision" -> handleKgRecordDecision(arguments)
            "recall_decisions_for_file" -> handleRecallDecisionsForFile(arguments)
            "search_symbols" -> handleSearchSymbols(arguments)
            "get_symbol_context" -> handleGetSymbolContext(arguments)
            "search_definitions" -> handleSearchDefinitions(arguments)
            "get_chunk" -> handleGetChunk(arguments)
            "page_fetch" -> handlePageFetch(arguments)
            "web_search" -> handleWebSearch(arguments)
            "task_plan" -> handleTaskPlan(arguments)
            "task" -> handleTask(arguments)
            else -> {
                // Names matching no built-in are tried against the pack overlay; only when no pack
                // tool has that name is the "Unknown tool" error returned.
                val packResult = dispatchPackTool(name, arguments)
                if (packResult != null) packResult
                else ToolCallResult(
                    content = listOf(ToolContent(text = "Unknown tool: $name")),
                    isError = true
                )
            }
        }

    /**
     * Implementation of [ToolDispatcher].
     */

    fun registerPackTools(packId: String, tools: List<MaterializedPackTool>) = packTools.update { it + (packId to tools) }
    // registerPackTools above installs already-materialized tools and skips registerPack's
    // executor check. This removal is equivalent to unregisterPack; both act on the same overlay
    // and so drive toolsFlow.
    fun unregisterPackTools(packId: String) = packTools.update { it - packId }
    private suspend fun dispatchPackTool(name: String, arguments: JsonObject?): ToolCallResult? {
        // The lookup runs over the current snapshot. If two packs define the same tool name, the
        // first in map iteration order wins, and null tells dispatchTool that no pack handled the
        // name.
        val tool = packTools.value.values.flatten().firstOrNull { it.name == name } ?: return null
        val output = tool.execute(arguments ?: JsonObject(emptyMap()))
        // Pack output counts as an error only when it starts with "Error:"; a "Blocked by" prefix
        // is not checked here.
        return ToolCallResult(content = listOf(ToolContent(text = output)), isError = output.startsWith("Error:"))
    }

    /**
     * Interceptor that stages file writes as pending edits for the Refactor Preview, or `null` when
     * there is no [PendingEditsStore]. Reads return the newest pending content staged for a path.
     */
    private fun mcpStagingInterceptor(): EditStagingInterceptor? {
        // Each call builds a fresh interceptor object, but all of them share the same store, so
        // staged edits accumulate in one place.
        val store = pendingEditsStore ?: return null
        return object : EditStagingInterceptor {
            /**
             * The provider is evaluated on every check, so toggling staging takes effect on the
             * next edit without rebuilding anything.
             */
            override fun isStagingEnabled(): Boolean = stagingEnabledProvider()
            override suspend fun stage(filePath: String, originalContent: String, newContent: String, rationale: String): String {
                // A new pending edit records both the original and the new content along with the
                // rationale.
                val edit = newPendingEdit(filePath = filePath, originalContent = originalContent, newContent = newContent, rationale = rationale)
                store.stage(edit)
                // The message shows only the first eight characters of the edit id, or the whole
                // id if it is shorter.
                return "Staged edit to $filePath — see Refactor Preview to apply or revert. (id=${edit.id.take(8)})"
            }
            /**
             * Only pending edits whose path equals the argument exactly are considered, so two
             * spellings of one path do not match. Among several pending edits for a file, the one
             * with the largest createdAtMs wins; on a tie, maxByOrNull keeps the first. Null means
             * nothing is staged.
             */
            override suspend fun readStaged(filePath: String): String? =
                store.edits.value
                    .filter { it.status == PendingEdit.Status.Pending && it.filePath == filePath }
                    .maxByOrNull { it.createdAtMs }
                    ?.newContent
        }
    }

    /**
     * The ContextStore for the current caller, resolved via [callerContextKey] on every call.
     */
    internal val contextStore: ContextStore get() = contextStores.storeFor(callerContextKey())

    /** Exposes this dispatcher's tools through the [ToolRegistry] interface. */
    private inner class McpDispatcherToolRegistryAdapter : ToolRegistry {
        // Definitions are rebuilt from listTools on each call, so they include whatever pack tools
        // are registered at that moment.
        override fun toolDefinitions() = listTools().map { ToolDefinition(it.name, it.description, it.inputSchema) }
        // A tool needs approval unless it is listed with the ReadOnly classification. An unknown
        // name, or a tool whose classification is absent, falls back to true.
        override fun requiresApproval(toolName: String) = listTools().find { it.name == toolName }?.classification?.let { it != ToolClassification.ReadOnly } ?: true
        override suspend fun execute(name: String, arguments: JsonObject): String {
            // Execution routes straight into dispatchTool, so calls through this adapter bypass
            // callTool's principal resolution, timing and metrics.
            val result = dispatchTool(name, arguments)
            // Multiple content items are joined with newlines into a single string, which is what
            // the ToolRegistry interface returns.
            val text = result.content.joinToString("\n") { it.text }
            // Failed results that don't already start with "Error:" or "Blocked by" get an "Error: " prefix.
            return if (result.isError && !text.startsWith("Error:") && !text.startsWith("Blocked by")) "Error: $text" else text
        }
    }
}
