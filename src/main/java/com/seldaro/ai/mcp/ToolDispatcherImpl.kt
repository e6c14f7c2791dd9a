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

/**
 * Collaborators are optional and default to null. Staging counts as enabled by default only when a
 * pendingEditsStore was supplied. The built-in catalog comes from catalogProvider, which is called
 * again each time toolsFlow emits.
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
    internal val planRunner: (suspend (SubAgentPlan, Int, String) -> List<StepResult>)? = null,
    internal val callerIdentity: McpCallerIdentity? = null,
    private val catalogProvider: () -> ToolCatalog = { DefaultToolCatalog },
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
        // The executor is fixed at construction, so when it is null every registerPack call is a
        // no-op that only logs.
        val exec = packToolExecutor
        if (exec == null) {
            Logger.w("ToolDispatcher", "registerPack('${manifest.id}') ignored — no PackToolExecutor wired")
            return
        }
        // Assigns a new map instead of mutating the current one, so the StateFlow sees a changed
        // value and toolsFlow re-emits. Registering the same manifest id again replaces that
        // pack's tools.
        packTools.value = packTools.value + (manifest.id to materialize(manifest, exec))
    }

    override fun unregisterPack(packId: String) {
        // Removing an id that is not registered yields an equal map, and StateFlow does not emit
        // an equal value, so toolsFlow stays quiet.
        packTools.value = packTools.value - packId
    }

    /** Dynamic catalog: built-ins + currently-registered pack tools (re-emits on pack changes). */
    override val toolsFlow: Flow<List<McpTool>> =
        packTools.map { overlay ->
            catalogProvider().all() + overlay.values.flatten().map { it.tool }
        }

}
