package com.seldaro.ai.di

import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ClaudeProvider
import com.seldaro.ai.ai.DeepSeekProvider
import com.seldaro.ai.ai.EmbeddingProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.EngineEmbeddingProvider
import com.seldaro.ai.ai.GeminiProvider
import com.seldaro.ai.ai.GroqProvider
import com.seldaro.ai.ai.HostedEmbeddingProvider
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.MeshProvider
import com.seldaro.ai.ai.MistralProvider
import com.seldaro.ai.ai.OllamaEmbeddingProvider
import com.seldaro.ai.ai.OllamaInstallation
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ai.OpenAIProvider
import com.seldaro.ai.ai.SeldaroLocalLlmProvider
import com.seldaro.ai.ai.catalog.CuratedModelSource
import com.seldaro.ai.ai.catalog.DirectUrlSource
import com.seldaro.ai.ai.catalog.HuggingFaceGgufSource
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.ai.catalog.OllamaRegistrySource
import com.seldaro.ai.ai.catalog.licenseAcceptancesPath
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.platform.installCertPinning
import com.seldaro.ai.viewmodel.ModelCatalogViewModel
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.web.WebSearchService
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.plugins.websocket.WebSockets
import org.koin.core.qualifier.named
import org.koin.dsl.module
import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.mcp.ContextStoreRegistry
import com.seldaro.ai.mcp.HandoffRegistry
import com.seldaro.ai.mcp.LoopbackPushClient
import com.seldaro.ai.mcp.McpCallerIdentity
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpMetricsImpl
import com.seldaro.ai.mcp.outbound.McpOutboundStack
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.McpResourceProviderImpl
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.mcp.MobileMcpUrlHandler
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.PromptRegistryImpl
import com.seldaro.ai.mcp.PushClient
import com.seldaro.ai.mcp.TaskRegistry
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.web.DefaultWebSearchService
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.business.feature.business.repository.BusinessRepository

// Koin wiring for the AI module: the HTTP client, the AI and embedding providers,
// the model sources and the model catalog view model.
val aiModule = module {

    // Shared HttpClient singleton.
    single {
        // Resolved once, outside the builder, so the observer lambda reuses this instance on every
        // response instead of looking it up again.
        val credentialStorage = get<CredentialStorage>()
        HttpClient {
            // Certificate pinning.
            installCertPinning()

            // Request timeout is unlimited; socket timeout is 5 minutes,
            // connect timeout 30 seconds.
            install(HttpTimeout) {
                // An unlimited request timeout keeps long responses open end to end. Only 5
                // minutes (300_000 ms) without socket activity, or 30 s (30_000 ms) to connect,
                // ends a call.
                requestTimeoutMillis = Long.MAX_VALUE
                socketTimeoutMillis  = 300_000L
                connectTimeoutMillis = 30_000L
            }

            // WebSocket support.
            install(WebSockets)

            // Response observer; the handler has access to the credential storage.
            install(ResponseObserver) {
                onResponse(AuthExpiryObserver(this, credentialStorage))
            }
        }
    }

    // AI providers.
    single { ClaudeProvider(get(), get()) }
    single { OpenAIProvider(get(), get()) }
    single { GeminiProvider(get(), get()) }
    single { OllamaProvider(get(), get()) }

    // Local Ollama installation. The server URL is read from the credentials on
    // each use and falls back to the local default.
    single {
        OllamaInstallation(
            get<ProcessRunner>(),
            get<HttpClient>(),
            { get<CredentialStorage>().get("ollama_base_url") ?: "http://localhost:11434" },
        )
    }

    // Hosted cloud backends.
    single { DeepSeekProvider(get(), get()) }
    single { GroqProvider(get(), get()) }
    single { MistralProvider(get(), get()) }

    // Device-mesh inference provider; whether it is enabled is evaluated lazily.
    single { MeshProvider(get(), get(), { aiModuleActivePrivateMode() }) }

    // Embedding providers.
    single { OllamaEmbeddingProvider(get(), get()) }
    single { EngineEmbeddingProvider(get()) }
    // The default registry holds only the local providers; HostedEmbeddingProvider is not part of
    // it.
    single {
        EmbeddingProviderRegistry(
            listOf<EmbeddingProvider>(
                get<EngineEmbeddingProvider>(),
                get<OllamaEmbeddingProvider>(),
            ),
            get<PlatformCapabilities>().canSpawnProcesses,
        )
    }
    single { HostedEmbeddingProvider(get(), get()) }

    // Conversation embeddings: local providers only where processes can be spawned,
    // the hosted provider always.
    single(named("conversation_embeddings")) {
        // Local providers are resolved only when processes can be spawned. Otherwise the hosted
        // provider is the only entry.
        val localProviders: List<EmbeddingProvider> = if (get<PlatformCapabilities>().canSpawnProcesses) {
            listOf(
                get<EngineEmbeddingProvider>(),
                get<OllamaEmbeddingProvider>(),
            )
        } else {
            emptyList()
        }
        // The hosted provider always comes after the local ones. The flag here is always true,
        // while the default registry takes canSpawnProcesses.
        EmbeddingProviderRegistry(localProviders + get<HostedEmbeddingProvider>(), true)
    }

    // Providers reach AIProviderManager in this list order. Reordering the entries changes that
    // order.
    single<AIProviderRegistry> {
        AIProviderManager(
            listOf(
                get<SeldaroLocalLlmProvider>(),
                get<OllamaProvider>(),
                get<ClaudeProvider>(),
                get<OpenAIProvider>(),
                get<GeminiProvider>(),
                get<DeepSeekProvider>(),
                get<GroqProvider>(),
                get<MistralProvider>(),
                get<MeshProvider>(),
                get<LocalMLProvider>(),
            ),
        )
    }

    // In-editor inline edit service.
    single { InlineEditService() }

    // Model catalog: source adapters, their registry and the license acceptance store.
    single { CuratedModelSource() }
    // Downloads are gated by LocalModelManager.isSupported().
    single { HuggingFaceGgufSource(httpClient = get(), canInstallLocally = get<LocalModelManager>().isSupported) }
    single {
        OllamaRegistrySource(
            get<OllamaProvider>(),
            canReachLocalDaemon = get<PlatformCapabilities>().canSpawnProcesses,
        )
    }
    // Direct URL downloads, gated the same way as HuggingFaceGgufSource.
    single { DirectUrlSource(httpClient = get(), canInstallLocally = get<LocalModelManager>().isSupported) }
    single {
        ModelSourceRegistry(
            listOf(
                get<CuratedModelSource>(),
                get<HuggingFaceGgufSource>(),
                get<OllamaRegistrySource>(),
                get<DirectUrlSource>(),
            ),
        )
    }
    // The file system and the acceptances path come from the same PlatformProvider, so the store
    // reads and writes where that platform expects.
    single { LicenseAcceptanceStore(get<PlatformProvider>().fileSystem, licenseAcceptancesPath(get<PlatformProvider>())) }

    // Model catalog view model, a new instance per request. PlatformProvider is
    // optional; without it the models directory is empty.
    factory {
        // getOrNull lets the view model be built where no PlatformProvider is registered.
        val platformProvider = getOrNull<PlatformProvider>()
        ModelCatalogViewModel(
            registry = get(),
            installer = get(),
            licenses = get(),
            modelsDir = platformProvider?.let { localModelsDir(it) }.orEmpty(),
        )
    }

    // Web research; the embedding registry is optional.
    single {
        WebResearchService(
            web = get<WebSearchService>(),
            embeddings = getOrNull(),
        )
    }

}

// Koin singleton definitions for the MCP side: metrics, registries, the tool
// dispatcher, web search, prompts, resources, context providers and handlers.
val mcpModule = module {
    single { get<McpOutboundStack>().manager }
    single { get<McpOutboundStack>().toolSource }

    // The metrics store is persisted only when an AppDataRepository is bound; otherwise
    // McpMetricsImpl gets a null store.
    single<McpMetrics> {
        val appDataRepo = getOrNull<AppDataRepository>()
        McpMetricsImpl(appDataRepo?.let { com.seldaro.ai.mcp.RepositoryMcpMetricsStore(it) })
    }
    single<McpSessionRegistry> { McpSessionRegistry() }
    single<HandoffRegistry> { HandoffRegistry() }
    single<TaskRegistry> { TaskRegistry() }
    single<PushClient> { LoopbackPushClient() }
    single<McpCallerIdentity> { McpCallerIdentity() }
    single<DuckDuckGoSearch> { DuckDuckGoSearch(get()) }
    single<PageFetcher> { PageFetcher(get()) }
    single<WebSearchService> { DefaultWebSearchService(get(), get()) }
    // The context-pack service is optional.
    single<PromptRegistry> { PromptRegistryImpl(getOrNull()) }
    // One shared instance backs both the `tools/call` lookup (ToolDispatcherImpl)
    // and the `resources/*` lookup (McpResourceProviderImpl below), keyed by the
    // same caller identity.
    single<ContextStoreRegistry> { ContextStoreRegistry.shared }
    // The key lambda runs on every lookup, so a change of caller identity after this singleton is
    // built is still honoured.
    single<McpResourceProvider> {
        // `registry` is the shared active-context store, and `contextStoreKey`
        // reads the current caller identity at lookup time.
        McpResourceProviderImpl(
            get(), get(), contextStores = get(),
            sessionKey = { get<McpCallerIdentity>().contextStoreKey() },
        )
    }
    // List order is the order the registry receives its sources. Unlike the optional bindings
    // here, McpOutboundStack is required, and a missing binding fails on first resolution.
    single<com.seldaro.ai.mcp.ContextProviderRegistry> {
        // Built-in context first, then the outbound stack's context source.
        com.seldaro.ai.mcp.ContextProviderRegistry(
            listOf(
                com.seldaro.ai.mcp.BuiltinContextSource(get(), get<com.seldaro.ai.mcp.PromptRegistry>()),
                get<com.seldaro.ai.mcp.outbound.McpOutboundStack>().contextSource
            )
        )
    }
    // Required dependencies use get(), and any missing one fails construction on first resolution.
    // Optional ones use getOrNull() and arrive as null. The provider lambdas below resolve their
    // bindings on each call, not at construction, so a ToolCatalog or AgentExecutionSwitch bound
    // later is still seen. businessIdProvider's runCatching also absorbs a missing
    // BusinessRepository.
    single<ToolDispatcher> {
        ToolDispatcherImpl(
            repository = get(),
            metrics           = get(),
            gitAnalyzer       = get(),
            processRunner     = get(),
            // Optional capabilities; null when not bound.
            subAgentRunner    = getOrNull(),
            pendingEditsStore = getOrNull(),
            fileSystem        = getOrNull(),
            handoffRegistry   = getOrNull<HandoffRegistry>(),
            hookRegistry      = getOrNull<HookRegistry>(),
            webSearch         = getOrNull<DuckDuckGoSearch>(),
            pageFetcher       = getOrNull<PageFetcher>(),
            webService        = getOrNull<WebSearchService>(),
            knowledgeSync     = getOrNull<KnowledgeSyncService>(),
            semanticSearch    = getOrNull<SemanticSearch>(),
            conversationRetriever = getOrNull<ConversationRetriever>(),
            // Current business id, or empty when it can't be resolved.
            conversationBusinessIdSupplier = {
                runCatching { get<BusinessRepository>().myBusiness.value.id }.getOrDefault("")
            },
            packToolExecutor  = getOrNull<PackToolExecutor>(),
            planRunner        = getOrNull<AgentModulePlanRunner>(),
            callerIdentity    = get(),
            catalogProvider   = { getOrNull<com.seldaro.ai.agent.ToolCatalog>() },
            contextStores     = get(),
            // Resolves the current caller's context-store key at call time.
            callerContextKey  = { get<McpCallerIdentity>().contextStoreKey() },
            audit = getOrNull<com.seldaro.ai.agent.ToolAuditSink>(),
            // Defaults to enabled when no AgentExecutionSwitch is bound.
            agentExecutionEnabled = { getOrNull<com.seldaro.ai.agent.AgentExecutionSwitch>()?.isEnabled() ?: true },
            selfVerifier = getOrNull<com.seldaro.ai.agent.SelfVerifier>(),
        )
    }
    // Shares the ToolDispatcher, McpResourceProvider and PromptRegistry singletons above, so
    // URL-driven calls see the same registries and context store as other callers.
    single<MobileMcpUrlHandler> {
        MobileMcpUrlHandler(
            dispatcher    = get(),
            resources     = get(),
            prompts       = get<com.seldaro.ai.mcp.PromptRegistry>(),
            subscriptions = get(),
        )
    }
    single<com.seldaro.ai.mcp.McpClientWriter> {
        com.seldaro.ai.mcp.McpClientWriter()
    }

}
