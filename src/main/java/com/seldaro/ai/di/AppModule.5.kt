package com.seldaro.ai.di

import com.russhwolf.settings.Settings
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
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.onboarding.RepoOnboardingService
import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.core.module.Module
import org.koin.dsl.module
import kotlin.time.Clock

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
            vault = get(),
            clock = { Clock.System.now().toEpochMilliseconds() },
            getOrNull<ToolAuditSink>(),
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
            { settings.getInt("agent_runs_retention", 500) },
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
    single<HooksFileReader> { HooksFileReader { null } }
    single<AnnotationsFileReader> { AnnotationsFileReader { null } }
    single<AnnotationsFileWriter> { AnnotationsFileWriter { _, _ -> } }
    single { AnnotationsService(get(), get()) }

    // Self-verify gate.
    single { SelfVerifier(get()) }
    // Stages agent file edits into the pending-edits store instead of writing them.
    single<EditStagingInterceptor> {
        // The store is resolved on each call, and every staged edit lands in the one shared
        // PendingEditsStore.
        EditStagingInterceptor { path, content -> get<PendingEditsStore>().stage(path, content) }
    }
    // Sub-agent runner. The dispatcher, hook registry and metrics are resolved lazily.
    single {
        // These lambdas resolve their dependencies when called rather than when the runner is
        // built. Hook registry and metrics become null if unbound.
        SubAgentRunner(
            providerRegistry = get(),
            cachingDispatcher = { get<ToolDispatcher>() },
            get<AppDataRepository>(),
            hookRegistry = { getOrNull<HookRegistry>() },
            metrics = { getOrNull<McpMetrics>() },
            systemPrompt = { subAgentSystemPrompt(this) },
        )
    }
    // Sub-agent delegation entry point handed to the agent tool registry.
    single {
        val runner = get<SubAgentRunner>()
        // Koin finds this binding only by its type. The explicit function type is what lets
        // AgentToolRegistry's subAgent = get() resolve it, and another binding of the same shape
        // would clash with it.
        val tr: suspend (String, String, String?, Int) -> String = { task, agentName, systemPrompt, maxTurns ->
            runner.run(task, agentName, systemPrompt, maxTurns)
        }
        tr
    }
    // The orchestrator runs each step through the sub-agent runner.
    single {
        val runner = get<SubAgentRunner>()
        // The runner is resolved once and shared by every step this orchestrator executes.
        SubAgentOrchestrator(get(), SubAgentStepExecutor { step -> runner.execute(step) })
    }
    // Parallel sub-agent entry point handed to the agent tool registry.
    single {
        val orchestrator = get<SubAgentOrchestrator>()
        // The three-argument shape keeps this apart from the four-argument delegation lambda.
        // HookRegistry is looked up on every run, so it is null whenever none is bound at that
        // moment.
        val pr: suspend (String, List<String>, Int) -> String = { goal, agentIds, maxParallel ->
            orchestrator.run(goal, agentIds, maxParallel, getOrNull<HookRegistry>())
        }
        pr
    }

    // Context pack retrieval. Semantic search and the process runner are optional.
    single {
        ContextPackService(
            get<AppDataRepository>(),
            semanticSearch = getOrNull(),
            desktopRunner = getOrNull(),
        )
    }
    single { RepoOnboardingService(get()) }

    // Agent tool registry. Web, pack and retrieval services are optional.
    single {
        // The provider registry is captured once, but providerFactory reads currentProvider on
        // each call, so a provider switch applies to later calls.
        AgentToolRegistry(
            fileSystem = get(),
            desktopRunner = get(),
            db = get(),
            contextPackService = get(),
            editStaging = get(),
            subAgent = get(),
            webSubAgent = get(),
            duckDuckGo = getOrNull(),
            pageFetcher = getOrNull(),
            webSearch = getOrNull(),
            webResearch = getOrNull(),
            providerFactory = get<AIProviderRegistry>().let { registry -> { registry.currentProvider.value } },
            workspaceRoot = { agentWorkspaceRoot(this) },
            researchDepth = { agentResearchDepth(this) },
            packs = getOrNull(),
            retriever = getOrNull(),
            securityPlatform = { agentPlatformName(this) },
            // Empty id when the business repository or its value is unavailable.
            businessIdProvider = {
                runCatching {
                    // runCatching turns both a missing BusinessRepository binding and any failure
                    // while reading myBusiness into "", so the registry always receives a string.
                    // The repository is looked up again on each call, so the current business is
                    // used.
                    get<BusinessRepository>().myBusiness.value.id
                }.getOrDefault("")
            },
            toolPromptBuilder = { null },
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
                    opId = ToolSurfaceId.IN_APP,
                    principal = Principal.localDesktop(ToolSurfaceId.IN_APP),
                    agent = definition,
                    services = ExecutionServices(
                        auditRecorder = getOrNull<ToolAuditSink>(),
                        // Execution kill-switch, resolved lazily. Fails open (true) when unbound.
                        executionGate = {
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
            bridgedInstalledModels = get<ModelDownloadController>().installed,
        )
    }

}
