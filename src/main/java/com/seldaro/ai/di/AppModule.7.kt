package com.seldaro.ai.di

import com.seldaro.ai.agent.AGENT_SURFACES
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.AgentToolSource
import com.seldaro.ai.agent.ContextSurfaceToolProvider
import com.seldaro.ai.agent.DispatcherToolSource
import com.seldaro.ai.agent.TaintTracker
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolProviderRegistry
import com.seldaro.ai.agent.newTokenId
import com.seldaro.ai.marketplace.MarketplaceService
import com.seldaro.ai.mcp.ContextProviderRegistry
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.mcp.outbound.McpOutboundStack
import com.seldaro.ai.mcp.outbound.createMcpOutboundStack
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackToolSource
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

/**
 * Composes the AgentToolRegistry built-ins, the MCP dispatcher tools,
 * context surfaces, pack tools and outbound MCP tools into a single catalog.
 */
private val toolCatalogModule = module {
    // SupervisorJob keeps a failing child coroutine from cancelling its siblings or the scope.
    single { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    single {
        createMcpOutboundStack(
            timeSource = { Clock.System.now().toEpochMilliseconds() },
            idGenerator = { newTokenId() },
            loopbackPorts = setOf(19281, 19280),
            // Looked up lazily from the AgentLoop; null when it can't be resolved.
            taintTracker = { taintTrackerFrom(this) },
        )
    }
    single {
        ContextSurfaceToolProvider(
            provider = get<ContextProviderRegistry>(),
            promptCatalog = get<ContextProviderRegistry>(),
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
                builtinRegistry = { get<AgentToolRegistry>().builtinTools() },
                classificationOf = classifications,
            ))
            add(DispatcherToolSource(dispatcherToolSource))
            // Context capabilities (MCP resources/prompts) as model tools
            add(get<ContextSurfaceToolProvider>())
            add(get<PackToolSource>())
            // Outbound MCP client tools
            add(get<McpOutboundStack>().toolSource)
        })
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
            agents = get(),
            packs = get(),
            files = get(),
            activatePacks = { get<PackActivation>().syncFromSettings() },
        )
    }
}

/**
 * ViewModel definitions.
 */
val viewModelModule = module {
}
