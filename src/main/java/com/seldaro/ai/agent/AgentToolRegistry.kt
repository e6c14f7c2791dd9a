package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.MaterializedPackTool
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.packs.materialize
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.ai.web.ResearchDepth
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.web.WebSearchService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Central registry of agent tools.
 *
 * Implements the [ToolRegistry] port and hosts the tools of registered
 * domain packs ([PackToolHost]); this class wires the individual
 * [AgentTool] implementations together.
 */
class AgentToolRegistry(
    private val fileSystem: FileSystem,
    private val processRunner: ProcessRunner,
    private val repository: AppDataRepository,
    /**
     * Passed to the write and edit tools. May be `null`.
     */
    private val editStagingInterceptor: EditStagingInterceptor? = null,
    /**
     * Runs a sub-agent for [AgentTool.Task]. When `null` the tool is not
     * registered.
     */
    private val taskRunner: (suspend (String, List<String>, Int, String) -> String)? = null,
    /** Runs a [SubAgentPlan] for [AgentTool.TaskPlan]; same null rule as [taskRunner]. */
    private val planRunner: (suspend (SubAgentPlan, Int, String) -> List<StepResult>)? = null,
    private val webSearch: DuckDuckGoSearch? = null,
    private val pageFetcher: PageFetcher? = null,
    /**
     * When supplied, the web search and page fetch tools are registered.
     */
    private val webService: WebSearchService? = null,
    /**
     * When supplied, [AgentTool.DeepResearch] is registered, using the
     * provider and model suppliers below.
     */
    private val researchService: WebResearchService? = null,
    private val providerSupplier: () -> AIProvider? = { null },
    private val modelSupplier: () -> String = { "" },
    /**
     * Resolves the research depth each time a deep-research call runs —
     * late-bound like the other suppliers here.
     */
    private val researchDepthHint: () -> ResearchDepth? = { null },
    /**
     * Extra roots the agent may touch beyond the indexed directories,
     * combined with the indexed paths re-read on every tool call.
     */
    private val extraTrustedDirs: List<String> = emptyList(),
    /**
     * Materializes pack tools in [registerPack]. When `null`, registering a
     * pack is ignored and pack tools stay unknown to [execute].
     */
    private val packToolExecutor: PackToolExecutor? = null,
    /**
     * The retrieval port backing [AgentTool.RecallConversation]. When null
     * the tool is not registered.
     */
    private val conversationRetriever: ConversationRetriever? = null,
    /**
     * Snapshot of the running conversation's id, resolved per call rather
     * than at construction so the tool always targets the live conversation.
     */
    private val conversationIdSupplier: () -> String? = { null },
    private val conversationBusinessIdSupplier: () -> String = { "" },
    /**
     * Live resolver for the active indexed directory id, used by the search
     * and list tools and to scope [AgentTool.GroundTask].
     */
    private val activeDirectoryIdSupplier: suspend () -> Long? = { null },
    /**
     * When supplied, [AgentTool.GroundTask] is registered; scope is resolved
     * from the active directory per call.
     */
    private val contextPackService: ContextPackService? = null
) : ToolRegistry, PackToolHost {

    // Tools contributed by registered packs, keyed by pack id. Built-in tools
    // are kept separate and always looked up first.
    private val packTools = MutableStateFlow<Map<String, List<MaterializedPackTool>>>(emptyMap())

    // Sandbox roots: the user's indexed directories, re-read on every tool
    // call, plus extraTrustedDirs. A failed lookup falls back to the extra
    // directories only.
    private val indexedDirsProvider: suspend () -> List<String> = {
        val indexed = try {
            repository.fetchAllDirectories().map { it.path }
        } catch (e: CancellationException) {
            // Cancellation must propagate, so it is rethrown before the generic catch below can
            // turn it into an empty list.
            throw e
        } catch (e: Exception) {
            Logger.w("AgentToolRegistry", "Failed to fetch indexed dirs for sandbox check: ${e.message}", e)
            // With no indexed paths, the write, edit, create, append and move tools are limited to
            // extraTrustedDirs; an empty extra list leaves no roots at all.
            emptyList()
        }
        indexed + extraTrustedDirs
    }

    // All builtin tools, built once.
    private val tools: List<AgentTool> by lazy {
        // The list is built on first access, so the nullable dependencies are checked once and
        // later calls see the same set of tools.
        buildList {
            add(AgentTool.ReadFile(fileSystem))
            add(AgentTool.ListDirectory(fileSystem))
            add(AgentTool.SearchCode(repository, activeDirectoryIdSupplier))
            add(AgentTool.SearchSymbols(repository))
            add(AgentTool.GetFile(repository, fileSystem))
            add(AgentTool.GetChunk(repository))
            add(AgentTool.GetFileStructure(repository))
            add(AgentTool.GetContext(repository, fileSystem))
            add(AgentTool.GetSymbolContext(repository))
            add(AgentTool.GetImports(repository))
            add(AgentTool.ListFiles(repository, activeDirectoryIdSupplier))
            add(AgentTool.GetProjectOverview(repository))
            add(AgentTool.SearchInFile(fileSystem))
            add(AgentTool.GetGitDiff(processRunner))
            // The write and edit tools take the provider function, not a list, so the sandbox
            // roots are re-read on every call.
            add(
                AgentTool.WriteFile(
                    fileSystem = fileSystem,
                    stagingInterceptor = editStagingInterceptor,
                    projectPathsProvider = indexedDirsProvider
                )
            )
            add(
                AgentTool.EditFile(
                    fileSystem = fileSystem,
                    stagingInterceptor = editStagingInterceptor,
                    projectPathsProvider = indexedDirsProvider
                )
            )
            add(AgentTool.RunCommand(processRunner))
            add(AgentTool.CreateFile(fileSystem, indexedDirsProvider))
            add(AgentTool.AppendToFile(fileSystem, indexedDirsProvider))
            add(AgentTool.MoveFile(fileSystem, indexedDirsProvider))
            // Tools below are registered only when their dependency is present.
            if (taskRunner != null) {
                add(AgentTool.Task(runner = taskRunner))
            }
            if (planRunner != null) {
                add(AgentTool.TaskPlan(runner = planRunner))
            }
            if (webService != null) {
                add(AgentTool.WebSearch(webService = webService))
                // The same service backs both search and page fetch.
                add(AgentTool.PageFetch(fetcher = webService))
            }

            if (researchService != null) {
                add(
                    AgentTool.DeepResearch(
                        service = researchService,
                        providerSupplier = providerSupplier,
                        modelIdSupplier = modelSupplier,
                        researchDepthHint = researchDepthHint
                    )
                )
            }

            if (conversationRetriever != null) {
                add(
                    AgentTool.RecallConversation(
                        retriever = conversationRetriever,
                        conversationIdSupplier = conversationIdSupplier,
                        conversationBusinessIdSupplier = conversationBusinessIdSupplier
                    )
                )
            }
            if (contextPackService != null) {
                add(AgentTool.GroundTask(service = contextPackService) {
                    // With no active directory, grounding is scoped to all projects.
                    activeDirectoryIdSupplier()?.let { PackScope.ProjectId(it) } ?: PackScope.AllProjects
                })
            }
        }
    }

    // associateBy keeps the last tool for a duplicated name, so the map would hold one tool while
    // toolDefinitions lists both.
    private val toolMap: Map<String, AgentTool> by lazy { tools.associateBy { it.name } }

    // Delegates to the interface's default descriptor lookup.
    override fun descriptor(name: String): ToolDescriptor? = super.descriptor(name)

    /**
     * Materializes a loaded pack's tools and adds them under the pack id.
     * Without a [PackToolExecutor] the call is logged and ignored.
     */
    override fun registerPack(manifest: DomainPackManifest) {
        val executor = packToolExecutor
        if (executor == null) {
            Logger.w("AgentToolRegistry", "registerPack('${manifest.id}') ignored — no PackToolExecutor wired")
            return
        }
        // Re-registering an existing pack id replaces that pack's whole tool list rather than
        // merging into it.
        packTools.value = packTools.value + (manifest.id to manifest.materialize(executor))
    }

    override fun unregisterPack(packId: String) {
        // Removing an id that was never registered leaves the map unchanged.
        packTools.value = packTools.value - packId
    }

    private fun packTool(name: String): MaterializedPackTool? =
        packTools.value.values.asSequence().flatten().firstOrNull { it.name == name }

    /** All builtin tools, independent of which domain pack is loaded. */
    internal fun builtinTools(): List<AgentTool> = tools

    // Pack tool definitions are appended even when a name matches a builtin; execute still runs
    // the builtin for that name.
    override fun toolDefinitions(): List<ToolDefinition> =
        tools.map { it.toToolDefinition() } + packTools.value.values.asSequence().flatten().map { it.toToolDefinition() }

    override fun requiresApproval(toolName: String): Boolean =
        toolMap[toolName]?.requiresApproval ?: packTool(toolName)?.requiresApproval ?: true

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // Built-ins are looked up first so a pack can never shadow a
        // builtin tool.
        val tool = toolMap[name]
        if (tool == null) {
            val packTool = packTool(name)
                ?: return "Unknown tool: $name"
            // Pack tools run under their own timeout; a timeout is reported
            // as an error string instead of failing the caller.
            return try {
                withTimeout(packTool.timeoutMs) { packTool.execute(arguments) }
            } catch (e: TimeoutCancellationException) {
                // Integer division truncates, so 1500 ms is reported as 1s, and any budget under
                // 1000 ms is reported as 0s.
                Logger.w("AgentToolRegistry", "Pack tool '$name' timed out after ${packTool.timeoutMs / 1000}s")
                "Error: tool '$name' timed out after ${packTool.timeoutMs / 1000} seconds"
            }
        }

        // Enforce the per-call budget so a hung tool cannot block the caller
        // indefinitely.
        return try {
            // tool is non-null here because the null branch above always returns.
            withTimeout(tool.timeoutMs) { tool.execute(arguments) }
        } catch (e: TimeoutCancellationException) {
            // Truncated to whole seconds; for example, 90000 ms gives 90.
            val secs = tool.timeoutMs / 1000
            Logger.w("AgentToolRegistry", "Tool '$name' timed out after ${secs}s")
            "Error: tool '$name' timed out after $secs seconds"
        }
    }
}
