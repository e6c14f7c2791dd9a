@file:JvmName("AppModuleKt")

package com.seldaro.ai.di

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
import com.seldaro.ai.web.WebSearchService
import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.dsl.module

// Koin singleton definitions for the MCP side: metrics, registries, the tool
// dispatcher, web search, prompts, resources, context providers and handlers.
val mcpModule = module {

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
            get(), get(), registry = get(),
            contextStoreKey = { get<McpCallerIdentity>().contextStoreKey() },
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
            appDataRepository = get(),
            metrics           = get(),
            gitAnalyzer       = get(),
            processRunner     = get(),
            // Optional capabilities; null when not bound.
            subAgentRunner    = getOrNull(),
            pendingEdits      = getOrNull(),
            fileSystem        = getOrNull(),
            handoffRegistry   = getOrNull<HandoffRegistry>(),
            hookRegistry      = getOrNull<HookRegistry>(),
            webSearcher       = getOrNull<DuckDuckGoSearch>(),
            webFetcher        = getOrNull<PageFetcher>(),
            knowledgeSyncService = getOrNull<KnowledgeSyncService>(),
            semanticSearch    = getOrNull<SemanticSearch>(),
            conversationRetriever = getOrNull<ConversationRetriever>(),
            // Current business id, or empty when it can't be resolved.
            businessIdProvider = {
                runCatching { get<BusinessRepository>().myBusiness.value.id }.getOrDefault("")
            },
            packToolExecutor  = getOrNull<PackToolExecutor>(),
            scopedMemoryProvider = getOrNull(),
            callerIdentity    = get(),
            toolCatalogProvider = { getOrNull<com.seldaro.ai.agent.ToolCatalog>() },
            contextStoreRegistry = get(),
            // Resolves the current caller's context-store key at call time.
            contextStoreKey = { get<McpCallerIdentity>().contextStoreKey() },
            auditSink = getOrNull<com.seldaro.ai.agent.ToolAuditSink>(),
            // Defaults to enabled when no AgentExecutionSwitch is bound.
            agentExecutionEnabled = { getOrNull<com.seldaro.ai.agent.AgentExecutionSwitch>()?.isEnabled() ?: true },
            selfVerifier = getOrNull<com.seldaro.ai.agent.SelfVerifier>(),
        )
    }
    // Shares the ToolDispatcher, McpResourceProvider and PromptRegistry singletons above, so
    // URL-driven calls see the same registries and context store as other callers.
    single<MobileMcpUrlHandler> {
        MobileMcpUrlHandler(
            toolDispatcher   = get(),
            resourceProvider = get(),
            promptRegistry   = get<com.seldaro.ai.mcp.PromptRegistry>(),
            subscriptionRepository = get(),
        )
    }
    single<com.seldaro.ai.mcp.McpClientWriter> {
        com.seldaro.ai.mcp.McpClientWriter()
    }

}
