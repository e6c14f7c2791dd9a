package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.ai.routing.TaskClass
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.packs.PackRegistryImpl
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.packs.PackToolSource
import com.seldaro.ai.packs.ToolProviderActivation
import com.seldaro.ai.packs.packEnabled
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.web.ResearchDepth
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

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
            enabledSelfHosted = {
                val settings = get<Settings>()
                get<PackRegistry>().list().filter { packEnabled(settings, it.id) }
            },
            executorFactory = { getOrNull<PackToolExecutor>() },
        )
    }

    // The tool catalog is resolved lazily through a provider, since it may not be bound.
    single<ToolProviderActivation> {
        ToolProviderActivation(
            registry = get(),
            settings = get(),
            catalogProvider = { getOrNull<ToolCatalog>() },
            engineScope = get(),
            packActivation = get(),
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
        CatalogToolRegistry(catalog, surface, currentPlatformId()) { catalogLeafOrFallbackName() }
    } else {
        get<AgentToolRegistry>()
    }
}

/**
 * Shared module declaring only the [ToolCatalog] + [CatalogToolRegistry] bindings.
 */
val toolCatalogModule = module {
    single<ToolCatalog> {
        ToolCatalog(
            packRegistryProvider = { runCatching { get<PackRegistry>() }.getOrNull() },
            settingsProvider = { runCatching { get<Settings>() }.getOrNull() },
        )
    }
    single<CatalogToolRegistry> {
        // Always bound to the AGENT surface, whatever surface the caller needs.
        CatalogToolRegistry(get(), ToolSurfaceId.AGENT, currentPlatformId()) { catalogLeafOrFallbackName() }
    }
}
