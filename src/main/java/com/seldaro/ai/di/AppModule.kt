package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.NoopServerControl
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerHealthRegistryImpl
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.telemetry.TelemetryImpl
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.core.module.Module
import org.koin.dsl.module
import com.seldaro.ai.viewmodel.AgentViewModel
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatform
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.LocalSpecialistRouter
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.NoopLocalModelManager
import com.seldaro.ai.engine.SmartContextBuilder
import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.createAIClientConfigWriter
import com.seldaro.ai.integrations.createAIClientDetector
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.business.feature.business.repository.BusinessRepository
import io.ktor.client.HttpClient
import com.seldaro.ai.auth.KtorRemoteKillSwitches
import com.seldaro.ai.auth.KtorSubscriptionRepository
import com.seldaro.ai.auth.RemoteKillSwitches
import com.seldaro.ai.auth.SubscriptionManager
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.mesh.MeshServingControl
import com.seldaro.ai.mesh.NoopMeshServingControl
import com.seldaro.ai.mesh.WebSocketMeshControlChannel
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.ai.agent.AgentExecutionSwitch
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRegistryImpl
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.AnnotationsFileReader
import com.seldaro.ai.agent.AnnotationsFileWriter
import com.seldaro.ai.agent.AnnotationsService
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.agent.ContextSurfaceToolProvider
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.ExecutionServices
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.HooksFileReader
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.PendingEditsCheckpoint
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.SubAgentOrchestrator
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.SubAgentStepExecutor
import com.seldaro.ai.agent.ToolAuditBuffer
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.onboarding.RepoOnboardingService
import kotlin.time.Clock
import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.ai.routing.TaskClass
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.packs.PackRegistryImpl
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.packs.PackToolSource
import com.seldaro.ai.packs.ToolProviderActivation
import com.seldaro.ai.packs.packEnabled
import com.seldaro.ai.web.ResearchDepth
import org.koin.core.scope.Scope
import com.seldaro.ai.agent.AGENT_SURFACES
import com.seldaro.ai.agent.AgentToolSource
import com.seldaro.ai.agent.DispatcherToolSource
import com.seldaro.ai.agent.TaintTracker
import com.seldaro.ai.agent.ToolProviderRegistry
import com.seldaro.ai.agent.newTokenId
import com.seldaro.ai.marketplace.MarketplaceService
import com.seldaro.ai.mcp.ContextProviderRegistry
import com.seldaro.ai.mcp.outbound.McpOutboundStack
import com.seldaro.ai.mcp.outbound.createMcpOutboundStack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.ai.routing.ConductorTraceStore
import com.seldaro.ai.indexer.ConversationEmbeddingIndexer
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.IndexStalenessRegistry
import com.seldaro.ai.indexer.LearnFromPr
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.FileWatcher
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.viewmodel.AgentSessionViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.EditorViewModel
import com.seldaro.ai.viewmodel.SearchViewModel
import com.seldaro.ai.viewmodel.SettingsViewModel
import com.seldaro.ai.viewmodel.TerminalViewModel
import org.koin.core.module.dsl.viewModel
import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.auth.di.authModule
import com.seldaro.business.di.businessModule
import com.seldaro.compute.di.computeModule

const val CONVERSATION_EMBEDDINGS = "conversation_embeddings"
const val PREF_STAGE_EDITS = "stage_edits_for_review"
private const val SELDARO_API_HOST = "api.service.example"

/**
 * Each single is built once per Koin container, on first lookup unless eager creation is
 * requested, and then shared by every get().
 */
val dataModule: Module = module {
    // Database built from the platform driver factory.
    single<SeldaroDatabase> { createDatabase(get()) }
    // Full-text and vector search indexes, and the repository over the database.
    single<FtsSetup> { FtsSetup() }
    single<VectorIndex> { VectorIndex() }
    // Each get() is resolved by the type of the matching constructor parameter, so its two
    // dependencies need bindings of distinct types.
    single<AppDataRepository> { AppDataRepositoryImpl(get(), get()) }

    // Cross-platform key-value store.
    single<Settings> { Settings() }

    // Server-runtime health registry.
    single<ServerHealthRegistry> { ServerHealthRegistryImpl() }

    // Server start/stop control; bound to a no-op here.
    single<ServerControl> { NoopServerControl() }

    // Telemetry, using the shared HTTP client and settings.
    single<Telemetry> { TelemetryImpl(get(), get()) }

    // Command shortcuts and workspace state.
    single<CommandRegistry> { CommandRegistry(get()) }
    single<WorkspaceState> { WorkspaceState(get()) }

}


// Reports the agent's active private mode; false when AgentViewModel cannot be resolved.
internal fun aiModuleActivePrivateMode(): Boolean =
    runCatching { KoinPlatform.getKoin().get<AgentViewModel>().activePrivateMode }.getOrDefault(false)

val hostedProviderModule: Module = module {
    single { com.seldaro.ai.ai.SeldaroHostedProvider(get(), get()) }
}

// The ConversationEmbeddingIndexer needs the active business id, read from BusinessRepository.
val indexerModule: Module = module {
    single { com.seldaro.ai.indexer.EmbeddingIndexer(get(), get(), get(), get()) }
    single { com.seldaro.ai.indexer.SemanticSearch(get(), get(), get()) }
    // Uses the dedicated 'conversation_embeddings' registry.
    single {
        // The lambda runs on each call, so the id follows the current business instead of being
        // fixed when this single is created.
        com.seldaro.ai.indexer.ConversationEmbeddingIndexer(
            get(), get(named("conversation_embeddings")), get(),
        ) { get<com.seldaro.business.feature.business.repository.BusinessRepository>().myBusiness.value.id }
    }
    // Must use the same qualifier as the indexer to read what it writes.
    single { com.seldaro.ai.agent.ConversationRetriever(get(), get(named("conversation_embeddings"))) }
    // getOrNull lets FileIndexer be built with no embedding when none is bound.
    single { com.seldaro.ai.indexer.FileIndexer(get(), get(), embedding = getOrNull()) }
    single { com.seldaro.ai.indexer.GitAnalyzer(get()) }
    single { com.seldaro.ai.indexer.LearnFromPr(get(), get()) }
    // Binds the existing shared registry, so injected and direct users see one instance.
    single { com.seldaro.ai.indexer.IndexStalenessRegistry.shared }
}


// ─── Engine layer ──────────────────────────────────────────────────────────────

/** Engine client, ML provider, prompt/context builders, model manager and download controller. */
val engineModule = module {
    single { EngineClient() }
    single { LocalMLProvider(get()) }
    single { FIMPromptBuilder() }
    single { SmartContextBuilder(get()) }

    // The model manager is bound to a no-op implementation; the download controller
    // resolves the models directory from the platform provider when one is available.
    single<LocalModelManager> { NoopLocalModelManager() }
    single {
        // PlatformProvider and LicenseAcceptanceStore are looked up with getOrNull, so this
        // definition still resolves when neither is bound. Without a platform, modelsDir falls
        // back to an empty string through orEmpty.
        val platform = getOrNull<PlatformProvider>()
        // Unlike the lookups around it, get fails resolution when no LocalModelManager is bound.
        // Here it receives the no-op binding above.
        val manager = get<LocalModelManager>()
        val licenseStore = getOrNull<LicenseAcceptanceStore>()
        ModelDownloadController(
            manager = manager,
            licenses = licenseStore,
            modelsDir = platform?.let { localModelsDir(it) }.orEmpty()
        )
    }

    // Local specialist router backed by the download controller's installed set.
    single { LocalSpecialistRouter(get<ModelDownloadController>().installed) }
}

val integrationsModule = module {
    single<AIClientDetector> { createAIClientDetector() }
    single<AIClientConfigWriter> { createAIClientConfigWriter() }
}

/**
 * Wires the [KnowledgeSyncService], which reads the current business id
 * from [BusinessRepository] on demand.
 */
val knowledgeModule = module {
    single {
        // The repository is resolved once, when the singleton is built. The lambda reads
        // myBusiness.value on every call, so a later business change is seen without rebuilding
        // the service.
        val repository = get<BusinessRepository>()
        KnowledgeSyncService(
            get<AppDataRepository>(),
            get<CredentialStorage>(),
            get<HttpClient>(),
            get<Settings>(),
        ) { repository.myBusiness.value.id }
    }
}

val subscriptionModule = module {
    single { SubscriptionManager(get()) }
    /**
     * [SubscriptionRepository] backed by [KtorSubscriptionRepository].
     */
    single<SubscriptionRepository> { KtorSubscriptionRepository(get(), get()) }

    /**
     * [RemoteKillSwitches] backed by [KtorRemoteKillSwitches].
     */
    single<RemoteKillSwitches> {
        // Resolved once, when this singleton is first created; only the business id is re-read, so
        // switching businesses needs no new instance.
        val businessRepository = get<BusinessRepository>()
        // Reads the current business id each time it is asked for.
        KtorRemoteKillSwitches(get(), get(), {
            businessRepository.myBusiness.value.id
        })
    }
}

/**
 * The mesh control channel and mesh serving control.
 */
val meshModule = module {
    // Every consumer shares this one channel instance.
    single<MeshControlChannel> { WebSocketMeshControlChannel(get(), get()) }
    single<MeshServingControl> { NoopMeshServingControl() }
}

// Agent mode bindings: stores, registries, runners, orchestration and the agent loop.
val agentModule: Module = module {

    // PendingEditsStore — session store of staged agent edits awaiting review.
    single { PendingEditsStore() }

    // PendingEditsCheckpoint — persists the staged edit set.
    single { PendingEditsCheckpoint(get(), get(), get()) }

    // ToolAuditBuffer — the live in-session audit-row source.
    single<ToolAuditSink> { ToolAuditBuffer() }

    // Execution kill-switch. Default ON when the setting is absent.
    single {
        // The flag is read on every isEnabled() call, so changing the setting takes effect without
        // rebuilding the switch.
        val settings = get<Settings>()
        AgentExecutionSwitch(
            isEnabled = { settings.getBoolean("agent_execution_enabled", true) },
        )
    }

    // MCP client credential store, backed by the credential vault.
    single {
        McpClientCredentialStore(
            credentialStorage = get(),
            now = { Clock.System.now().toEpochMilliseconds() },
            audit = getOrNull<ToolAuditSink>(),
        )
    }

    // Agent run store. The retention cap honours Settings ("agent_runs_retention"),
    // default 500.
    single {
        // The retention lambda rereads the setting each time, so a changed cap applies on the next
        // use.
        val settings = get<Settings>()
        AgentRunStore(
            get(),
            get(),
            get(),
            { settings.getInt("agent_runs_retention", AgentRunStore.DEFAULT_RETENTION) },
        )
    }

    // Local usage recorder.
    single { UsageRecorder(get()) }

    // Savings calculator (stateless object).
    single { SavingsCalculator }

    // Shared agent registry.
    single<AgentRegistry> { AgentRegistryImpl() }

    // Compute-agent submitter.
    single { ComputeAgentSubmitter() }

    // Hook registry and its file readers/writers.
    single { HookRegistry(get(), get()) }
    // This reader always yields null, the annotations reader below does the same, and the writer
    // discards what it is given.
    single<HooksFileReader> { AgentModuleHooksFileReader }
    single<AnnotationsFileReader> { AgentModuleAnnotationsFileReader }
    single<AnnotationsFileWriter> { AgentModuleAnnotationsFileWriter }
    single { AnnotationsService(get(), get()) }

    // Self-verify gate.
    single { SelfVerifier(get()) }
    // Stages agent file edits into the pending-edits store instead of writing them.
    single<EditStagingInterceptor> { AgentModuleEditStagingInterceptor(this) }
    // Sub-agent runner. The dispatcher, hook registry and metrics are resolved lazily.
    single {
        // These lambdas resolve their dependencies when called rather than when the runner is
        // built. Hook registry and metrics become null if unbound.
        SubAgentRunner(
            providerRegistry = get(),
            toolDispatcherProvider = { get<ToolDispatcher>() },
            repository = get<AppDataRepository>(),
            hookRegistryProvider = { getOrNull<HookRegistry>() },
            metricsProvider = { getOrNull<McpMetrics>() },
            activeProjectPathProvider = { workspaceProjectPath(this) },
        )
    }
    // Sub-agent delegation entry point handed to the agent tool registry.
    single { SubAgentRunFunction(get<SubAgentRunner>()) }
    // The orchestrator runs each step through the sub-agent runner.
    single { SubAgentOrchestrator(getOrNull<AgentRegistry>(), AgentModuleStepExecutor(get<SubAgentRunner>())) }
    // Parallel sub-agent plans handed to the agent tool registry and the dispatcher.
    single { AgentModulePlanRunner(get<SubAgentOrchestrator>(), this) }

    // Context pack retrieval. Semantic search and the process runner are optional.
    single {
        ContextPackService(
            get<AppDataRepository>(),
            semanticSearch = getOrNull(),
            processRunner = getOrNull(),
        )
    }
    single { RepoOnboardingService(get<ContextPackService>()) }

    // Agent tool registry. Web, pack and retrieval services are optional.
    single {
        // The provider registry is captured once, but providerFactory reads currentProvider on
        // each call, so a provider switch applies to later calls.
        AgentToolRegistry(
            fileSystem = get(),
            processRunner = get(),
            repository = get(),
            editStagingInterceptor = get(),
            taskRunner = { task, files, maxCalls, contextOverride ->
                get<SubAgentRunFunction>().invoke(task, files, maxCalls, contextOverride)
            },
            planRunner = { plan, maxCalls, contextOverride ->
                get<AgentModulePlanRunner>().invoke(plan, maxCalls, contextOverride)
            },
            webSearch = getOrNull(),
            pageFetcher = getOrNull(),
            webService = getOrNull(),
            researchService = getOrNull(),
            providerSupplier = get<AIProviderRegistry>().let { registry -> { registry.currentProvider.value } },
            modelSupplier = { selectedModelName(this) },
            researchDepthHint = { researchDepthFor(this) },
            packToolExecutor = getOrNull(),
            conversationRetriever = getOrNull(),
            conversationIdSupplier = { activeSessionIdValue(this) },
            // Empty id when the business repository or its value is unavailable.
            conversationBusinessIdSupplier = {
                runCatching { get<BusinessRepository>().myBusiness.value.id }.getOrDefault("")
            },
            activeDirectoryIdSupplier = ActiveProjectOwnerIdLookup(),
            contextPackService = get(),
        )
    }

    // Conversation history summarizer. The local specialist router is optional.
    single {
        ConversationSummarizer(
            providers = get(),
            compiler = getOrNull(),
        )
    }

    // The single shared AgentLoop, reaching its tools through the in-app catalog leaf.
    single {
        val catalogLeaf = catalogLeafOrFallback(ToolSurfaceId.IN_APP)
        // contextFactory builds a fresh ExecutionContext for each agent definition. catalogVersion
        // reports 0 when no ToolCatalog is bound.
        AgentLoop(
            catalog = catalogLeaf,
            contextFactory = { definition ->
                ExecutionContext(
                    surfaceId = ToolSurfaceId.IN_APP,
                    principal = Principal.localDesktop(ToolSurfaceId.IN_APP),
                    activeAgent = definition,
                    services = ExecutionServices(
                        audit = getOrNull<ToolAuditSink>(),
                        // Execution kill-switch, resolved lazily. Fails open (true) when unbound.
                        agentExecutionEnabled = {
                            getOrNull<AgentExecutionSwitch>()?.isEnabled() ?: true
                        },
                    ),
                )
            },
            catalogVersion = { getOrNull<ToolCatalog>()?.version?.value ?: 0L },
        ).apply {
            // hookRegistry is set once, when the loop is created, and is not looked up again. The
            // resource-index lambda below is resolved on each call.
            hookRegistry = getOrNull()
            resourceIndexProvider = { server -> getOrNull<ContextSurfaceToolProvider>()?.resourceIndexBlock(server) }
        }
    }

    // Auto-router, fed the installed models from ModelDownloadController.
    single {
        AutoRouter(
            installedLocalModelsFlow = get<ModelDownloadController>().installed,
        )
    }

}

/**
 * Reads through the global Koin instance at call time; any failure resolving or reading gives null
 * instead of throwing.
 */
private val workspaceProjectPath: Scope.() -> String? = {
    runCatching { KoinPlatform.getKoin().getOrNull<WorkspaceState>()?.activeProjectPath?.value }.getOrNull()
}

/**
 * Falls back to an empty string when AgentViewModel cannot be resolved or read.
 */
private val selectedModelName: Scope.() -> String = {
    runCatching { KoinPlatform.getKoin().get<AgentViewModel>().selectedModel.value }.getOrDefault("")
}

private val researchDepthFor: Scope.() -> ResearchDepth? = {
    runCatching {
        val trace = KoinPlatform.getKoin().get<AgentViewModel>().conductorTrace.value
        // DEEP only for a RESEARCH task class; no trace, any other class or a failed lookup gives
        // null.
        if (trace?.taskClass == TaskClass.RESEARCH) ResearchDepth.DEEP else null
    }.getOrNull()
}

private val activeSessionIdValue: Scope.() -> String? = {
    runCatching { KoinPlatform.getKoin().get<AgentViewModel>().activeSessionId.value }.getOrNull()
}

val packsModule = module {
    single<PackRegistry> { PackRegistryImpl() }

    single<PackToolExecutor> {
        PackToolExecutor(get(), get())
    }

    // Both the tool dispatcher and the agent tool registry act as pack tool hosts.
    single<PackActivation> {
        // The dispatcher must be bound as ToolDispatcherImpl, or the cast below throws when
        // PackActivation is first resolved.
        PackActivation(
            get(),
            get(),
            get<ToolDispatcher>() as ToolDispatcherImpl,
            get<AgentToolRegistry>(),
            get(),
        )
    }

    // Exposes only the packs enabled in Settings; both providers are evaluated
    // on each call, so the current enablement state is always used.
    single<PackToolSource> {
        PackToolSource(
            enabledPacks = {
                val settings = get<Settings>()
                get<PackRegistry>().list().filter { packEnabled(settings, it.id) }
            },
            executor = { getOrNull<PackToolExecutor>() },
        )
    }

    // The tool catalog is resolved lazily through a provider, since it may not be bound.
    single<ToolProviderActivation> {
        ToolProviderActivation(
            registry = get(),
            settings = get(),
            catalog = { getOrNull<ToolCatalog>() },
            scope = get(),
            legacy = get(),
        )
    }
}

/**
 * Returns a [CatalogToolRegistry] for [surface] when a [ToolCatalog] is bound, otherwise
 * falls back to the [AgentToolRegistry].
 */
fun Scope.catalogLeafOrFallback(surface: ToolSurfaceId): ToolRegistry {
    // Checked on each call, so a catalog bound later is picked up by later resolutions.
    val catalog = getOrNull<ToolCatalog>()
    return if (catalog != null) {
        CatalogToolRegistry(catalog, surface, currentPlatformId()) { selectedModelName(this) }
    } else {
        get<AgentToolRegistry>()
    }
}


/**
 * Composes the AgentToolRegistry built-ins, the MCP dispatcher tools,
 * context surfaces, pack tools and outbound MCP tools into a single catalog.
 */
val toolCatalogModule = module {
    // SupervisorJob keeps a failing child coroutine from cancelling its siblings or the scope.
    single { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    single {
        createMcpOutboundStack(
            nowMs = { Clock.System.now().toEpochMilliseconds() },
            randomNonce = { newTokenId() },
            selfMcpPorts = setOf(19281, 19280),
            // Looked up lazily from the AgentLoop; null when it can't be resolved.
            activeTaintTracker = { taintTrackerFrom(this) },
        )
    }
    single {
        ContextSurfaceToolProvider(
            resources = get<ContextProviderRegistry>(),
            prompts = get<ContextProviderRegistry>(),
            surfaces = AGENT_SURFACES,
        )
    }
    single<ToolCatalog> {
        // The ToolDispatcher binding must be a ToolDispatcherImpl, or this cast throws
        // ClassCastException.
        val dispatcherToolSource = get<ToolDispatcher>() as ToolDispatcherImpl
        // Classifications are read once, when the catalog is created. If two tools share a name,
        // associate keeps the last one.
        val classifications = dispatcherToolSource.listTools().associate { it.name to it.classification }
        ToolProviderRegistry(buildList {
            // Built-ins are fetched each time the lambda runs, not when the catalog is built.
            add(AgentToolSource(
                agentTools = { get<AgentToolRegistry>().builtinTools() },
                classificationOverrides = classifications,
            ))
            add(DispatcherToolSource(dispatcherToolSource))
            // Context capabilities (MCP resources/prompts) as model tools
            add(get<ContextSurfaceToolProvider>())
            add(get<PackToolSource>())
            // Outbound MCP client tools
            add(get<McpOutboundStack>().toolSource)
        })
    }
    single<CatalogToolRegistry> {
        // Always bound to the in-app agent surface, whatever surface the caller needs.
        CatalogToolRegistry(get(), ToolSurfaceId.IN_APP, currentPlatformId()) { selectedModelName(this) }
    }
}

/**
 * Ignores the scope argument and resolves AgentLoop from the global Koin root scope. Any failure
 * during that lookup becomes null rather than an exception.
 */
private fun taintTrackerFrom(scope: Scope): TaintTracker? =
    runCatching {
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<AgentLoop>().taintTracker
    }.getOrNull()

/**
 * Marketplace orchestrator; wires the pack activation sync.
 */
val marketplaceModule = module {
    // PackActivation is only resolved when the service calls activatePacks.
    single<MarketplaceService> {
        MarketplaceService(
            agentRegistry = get(),
            packRegistry = get(),
            fileSystem = get(),
            onPacksChanged = { get<PackActivation>().syncFromSettings() },
        )
    }
}

// View models are factories; AgentViewModel is a singleton so agent state survives screen changes.
val viewModelModule = module {
    // Each get<T>() needs a definition in another loaded module. A missing one surfaces only when
    // this view model is first requested, not when the module loads.
    viewModel { AppViewModel(get<AppDataRepository>(), get<FileIndexer>(), get<FileSystem>(), get<FileWatcher>(), get<LearnFromPr>(), get<Settings>(), get<WorkspaceState>(), get<IndexStalenessRegistry>()) }
    viewModel { SearchViewModel(get<AppDataRepository>(), get<SemanticSearch>(), get<EmbeddingProviderRegistry>(), get<WorkspaceState>()) }

    // Koin resolves definitions lazily, so this store need not be declared before AgentViewModel.
    // As a single, AgentViewModel and any other consumer in this container share one instance.
    single { ConductorTraceStore() }
    // Declared with single rather than viewModel, so Koin builds it once for the container's
    // lifetime. All eighteen dependencies are resolved at that first creation and held from then
    // on.
    single {
        AgentViewModel(
            get<AgentLoop>(),
            get<AIProviderRegistry>(),
            get<ConversationSummarizer>(),
            get<Settings>(),
            get<AutoRouter>(),
            get<SelfVerifier>(),
            get<FileSystem>(),
            get<EditStagingInterceptor>(),
            get<AgentRunStore>(),
            get<AgentRegistry>(),
            get<UsageRecorder>(),
            get<ConductorTraceStore>(),
            get<AppDataRepository>(),
            get<ConversationEmbeddingIndexer>(),
            get<ConversationRetriever>(),
            get<WorkspaceState>(),
            get<ContextPackService>(),
            get<PlatformProvider>(),
        )
    }

    // Factory-scoped like the others here, so each view model owner receives a fresh instance.
    viewModel { AgentSessionViewModel(get<PendingEditsStore>(), get<FileSystem>(), get<Settings>(), get<InlineEditService>()) }
    viewModel { EditorViewModel(get<AppDataRepository>(), get<FileSystem>()) }
    viewModel { SettingsViewModel(get<CredentialStorage>(), get<Settings>(), get<HttpClient>(), get<AIProviderRegistry>()) }
    viewModel { TerminalViewModel(get<ProcessRunner>()) }
}

// App-wide Koin wiring. Each layer exposes a module; [appModules] lists them
// in the order the app loads them.


/**
 * Org policy ([com.seldaro.ai.policy.OrgPolicyManager]) — tenant config +
 * local/direct-provider dispatch. Depends on [CredentialStorage],
 * [HttpClient], [AIProviderRegistry] and the [AutoRouter] — all from sibling
 * modules — so it's listed in [appModules] after them. The manager is created
 * at start; its dependencies are resolved lazily on first use.
 */
val orgPolicyModule = module(createdAtStart = false) {
    // This single overrides the module's createdAtStart = false, so the manager is built eagerly
    // when Koin starts. The lazy wrappers below keep that eager build from resolving its four
    // dependencies at startup.
    single(createdAtStart = true) {
        // Each lazy runs its get once, on first access of its value, and caches the result. If a
        // get throws, that access fails and the next access tries again, because Kotlin's lazy
        // does not cache exceptions.
        OrgPolicyManager(
            secrets = lazy { get<CredentialStorage>() },
            httpClient = lazy { get<HttpClient>() },
            providers = lazy { get<AIProviderRegistry>() },
            autoRouter = lazy { get<AutoRouter>() },
        )
    }
}

/** Provider Gateway catalog ([GatewayCatalogService]): admin-published
 *  models + provider tiers. Depends on [CredentialStorage] + [HttpClient]. */
val adminModule = module(createdAtStart = false) {
    // This single is built on first request, not at start. Its dependencies are resolved at that
    // point, so a missing CredentialStorage or HttpClient fails the first lookup of
    // GatewayCatalogService.
    single {
        GatewayCatalogService(
            credentialStorage = get<CredentialStorage>(),
            httpClient = get<HttpClient>(),
        )
    }
}

/** Commerce agent ([CommerceAgentService]) — the Trusted-Fulfillment
 *  advisory surface. Depends on [CredentialStorage] + [HttpClient]. */
val commerceModule = module(createdAtStart = false) {
    // Like adminModule, this is built and its dependencies resolved on first request rather than
    // at start.
    single {
        CommerceAgentService(
            credentialStorage = get<CredentialStorage>(),
            httpClient = get<HttpClient>(),
        )
    }
}

/**
 * A new list is built on each call, and platformModule() is invoked each time. The list order is
 * the load order. In Koin, a later definition of the same type replaces an earlier one unless
 * overriding is disabled, so reordering entries can change which binding wins.
 */
fun appModules(): List<Module> =
    listOf(
        // Cloud auth + business (tenant core).
        authModule,
        businessModule,
        dataModule,
        // Hosted inference, then the rest of the AI layer.
        hostedProviderModule,
        aiModule,
        engineModule,
        indexerModule,
        mcpModule,
        integrationsModule,
        knowledgeModule,
        subscriptionModule,
        // Mesh — peer source for the primary router.
        meshModule,
        agentModule,
        // Pre-built agent definitions — after agentModule and dataModule.
        packsModule,
        // Tool/resource catalog — below authModule/businessModule.
        toolCatalogModule,
        // Third-party tool marketplace (tool bundles + Wasm components).
        marketplaceModule,
        // Org policy — tenant config + local/direct-provider routing.
        orgPolicyModule,
        // Provider Gateway — admin-controlled models + tier clients.
        adminModule,
        // Commerce agent — the Trusted-Fulfillment advisory surface.
        commerceModule,
        // Compute SDK — the runs on compute behind Agent Runs and Marketplace.
        computeModule,
        viewModelModule,
        platformModule(),
    )
